/*
 * Starts MainMenuActivity and checks its opening state: the picture shows blank_picture and the
 * drawer holds one row per entry of the flairs array in the Flairs.json asset. Each row's name
 * text and image bitmap are compared with that entry's Name and Image, the image name being
 * resolved to a drawable id at run time.
 */
package com.dorrivan.Beardcons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen opens with the blank picture and the drawer filled from Flairs.json. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithBlankPictureAndEveryFlairInTheDrawer() throws Exception {
        // setup takes the activity through create, start and resume, so the drawer's adapter is
        // filled before the checks.
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        ImageView picture = activity.findViewById(R.id.imgPicture);
        assertEquals(R.drawable.blank_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());

        InputStream in = activity.getAssets().open("Flairs.json");
        // A Scanner delimited by the regex \A, start of input, returns the whole stream as one
        // token, which is parsed as a JSON object.
        JSONArray flairs = new org.json.JSONObject(new Scanner(in).useDelimiter("\\A").next()).getJSONArray("flairs");
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The asset must list exactly 11 flairs, and the adapter must hold the same number.
        assertEquals(11, flairs.length());
        assertEquals(flairs.length(), drawer.getAdapter().getCount());
        for (int i = 0; i < flairs.length(); i++) {
            // Each row is built with a null convertView, so no row is reused between checks.
            View item = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(flairs.getJSONObject(i).getString("Name"),
                    ((TextView) item.findViewById(R.id.drawerItemName)).getText().toString());
            // Image holds a drawable name, which getIdentifier maps to its resource id in the
            // app's package.
            int imageId = activity.getResources().getIdentifier(
                    flairs.getJSONObject(i).getString("Image"), "drawable", activity.getPackageName());
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) item.findViewById(R.id.drawerImage)).getDrawable();
            assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), imageId)));
        }
    }
}
