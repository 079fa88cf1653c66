package app.net;

public final class ModelItem {
    public int year, modelId;
    public String name;

    public ModelItem(){}

    @Override
    public String toString() {
        // For example year 2015, name "Civic", modelId 7 gives "2015 Civic bId:7".
        return year + " " + name + " bId:" + modelId;
    }
}
