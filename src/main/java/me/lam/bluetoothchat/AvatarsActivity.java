/*
 * Shows every Avatar value in a grid. On a tap it returns the chosen value under Avatar's class
 * name with RESULT_OK.
 */
package me.lam.bluetoothchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import me.lam.bluetoothchat.model.Advertiser;

/**
 * Lists the avatars; a tap returns the chosen one.
 */
public class AvatarsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatars);
        setTitle(R.string.title_avatars);
        GridView grid = findViewById(R.id.grid);
        grid.setAdapter(new ArrayAdapter<Advertiser.Avatar>(this, 0, Advertiser.Avatar.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled view only when it is an ImageView; otherwise it makes a new
                // one.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setAdjustViewBounds(true);
                // Drawables are looked up by name with the position plus one, so position 0 shows
                // person_avatar_1. The enum order must match the drawable numbering.
                image.setImageResource(getResources().getIdentifier("person_avatar_" + (position + 1), "drawable", getPackageName()));
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes the same values() array the adapter was built from, so the returned
            // value is the one shown.
            setResult(RESULT_OK, new Intent().putExtra(Advertiser.Avatar.class.getName(), Advertiser.Avatar.values()[position]));
            finish();
        });
    }
}
