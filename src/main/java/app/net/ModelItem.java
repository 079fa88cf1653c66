package app.net;

public final class ModelItem {
    public int id, brandId;
    public String name;

    public ModelItem(){}

    @Override
    public String toString() {
        // For example id 2015, name "Civic", brandId 7 gives "2015 Civic bId:7".
        return id + " " + name + " bId:" + brandId;
    }
}
