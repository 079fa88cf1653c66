package intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrinor.R;

/**
 * Builds one introduction page: a picture, a title and a description, all given as resource ids.
 */
public final class IntroPageFactory {

    private IntroPageFactory() {
    }

    public static Fragment newInstance(int imageRes, int titleRes, int descriptionRes) {
        Bundle args = new Bundle();
        args.putInt("Image", imageRes);
        args.putInt("Title", titleRes);
        args.putInt("Description", descriptionRes);
        IntroPage page = new IntroPage();
        page.setArguments(args);
        return page;
    }

    /** The page itself; its content comes from the arguments, so it can be recreated. */
    public static final class IntroPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fm_intro_page, container, false);
            Bundle args = requireArguments();
            ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt("Image"));
            ((TextView) view.findViewById(R.id.title)).setText(args.getInt("Title"));
            ((TextView) view.findViewById(R.id.description)).setText(args.getInt("Description"));
            return view;
        }
    }
}
