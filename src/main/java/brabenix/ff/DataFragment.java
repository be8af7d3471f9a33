/*
 * Shows one entry at a time from the list held in MainActivity.common, either as a zoomable photo
 * or as a scrolling text page, with buttons to step through entries, cycle the entry's slots and
 * play its sound. Each button changes the shared currentRecordNo or the local photoNumber and then
 * calls showData. showData asks Common for the slot and refreshes the name, the visible view, the
 * sound button and which navigation buttons are enabled. The record-changing and search buttons
 * stop playback first.
 */
package brabenix.ff;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ortiz.touchview.TouchImageView;

import java.util.List;

public class DataFragment extends Fragment {
    FloatingActionButton fab_last;
    FloatingActionButton fab_search;
    FloatingActionButton fab_next;
    FloatingActionButton fab_previous;
    FloatingActionButton fab_first;
    FloatingActionButton fab_up;
    FloatingActionButton fab_sound;
    /**
     * The same list object as MainActivity.common.dataEntries at the time the view was created;
     * currentRecordNo indexes into it.
     */
    private List<DataEntry> dataEntries;
    /**
     * Slot to request next: 0 is the text page and 1 to 5 are photo columns; showData overwrites
     * it with the slot actually shown.
     */
    private int photoNumber = 0;
    private String sound;
    private MediaPlayer mediaPlayer;
    private TouchImageView touchImageView;
    private ScrollView scrollView;
    private TextView nameText;
    private TextView description;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.data_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dataEntries = MainActivity.common.dataEntries;
        nameText = view.findViewById(R.id.textview_first);
        touchImageView = view.findViewById(R.id.touchImageView);
        scrollView = view.findViewById(R.id.scrollView);
        description = view.findViewById(R.id.description);

        fab_search = view.findViewById(R.id.fab_search);
        fab_search.setOnClickListener(view1 -> {
            stopAudio();

            NavHostFragment.findNavController(DataFragment.this)
                    .navigate(R.id.action_DataFragment_to_SearchFragment);
        });

        fab_sound = view.findViewById(R.id.fab_sound);
        fab_sound.setOnClickListener(view1 -> {
            // The one button toggles: while playing it stops and releases the player, otherwise it
            // starts the current entry's sound.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                stopAudio();
            } else {
                playAudio(sound);
            }
        });

        fab_up = view.findViewById(R.id.fab_up);
        fab_up.setOnClickListener(view1 -> {
            // Steps to the next slot, wrapping from 5 to 0, the text page; if that slot is empty
            // getNextPhoto keeps searching, so from 3 with Photo_4 and Photo_5 empty the text page
            // is shown.
            photoNumber = (photoNumber + 1) % 6;
            showData();
        });

        fab_previous = view.findViewById(R.id.fab_previous);
        fab_previous.setOnClickListener(view1 -> {
            stopAudio();

            // At the first record only the sound is stopped; the index never goes below 0.
            if (MainActivity.common.currentRecordNo > 0) {
                MainActivity.common.currentRecordNo--;
                showData();
            }
        });

        fab_first = view.findViewById(R.id.fab_first);
        fab_first.setOnClickListener(view1 -> {
            stopAudio();
            MainActivity.common.currentRecordNo = 0;
            showData();
        });

        fab_last = view.findViewById(R.id.fab_last);
        fab_last.setOnClickListener(view1 -> {
            stopAudio();
            MainActivity.common.currentRecordNo = dataEntries.size() - 1;
            showData();
        });

        fab_next = view.findViewById(R.id.fab_next);
        fab_next.setOnClickListener(view1 -> {
            stopAudio();

            if (MainActivity.common.currentRecordNo < dataEntries.size() - 1) {
                MainActivity.common.currentRecordNo++;
                showData();
            }
        });

        // Each time the view is built it opens on Photo_2 of the current record, or on the next
        // filled slot after it.
        photoNumber = 2;//start with photo 2
        showData();
    }

    @Override
    public void onDestroyView() {
        // Leaving the screen in any way, Back included, stops the sound and releases the player.
        stopAudio();
        super.onDestroyView();
    }

    private void showData() {
        if (dataEntries == null || dataEntries.isEmpty()) {
            return;
        }

        // currentRecordNo is used as is, so it must lie between 0 and size - 1.
        DataEntry dataEntry = dataEntries.get(MainActivity.common.currentRecordNo);
        nameText.setText(dataEntry.name());

        Object objectData = MainActivity.common.getNextPhoto(dataEntry.id(), photoNumber);

        if (objectData != null) {
            // The exact class is compared, so only a PhotoEntry gets the image view; any other
            // object is cast to String as the text page.
            if (objectData.getClass().equals(PhotoEntry.class)) {
                touchImageView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);

                PhotoEntry photoEntry = (PhotoEntry) objectData;
                if (photoEntry.bitmap() != null) {
                    // photoNumber takes the slot found, so the next up press moves on from the
                    // photo shown rather than from the one asked for.
                    photoNumber = photoEntry.no();
                    touchImageView.setImageBitmap(photoEntry.bitmap());
                    touchImageView.setMaxZoom(4f);
                    touchImageView.resetZoom();
                    touchImageView.invalidate();
                }

            } else {
                touchImageView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                photoNumber = 0;
                description.setText(MainActivity.common.getSpanText((String) objectData));
            }
        }

        sound = MainActivity.common.getSound(dataEntry.id());
        // Only null hides the button; INVISIBLE keeps its space in the layout.
        if (sound != null) {
            fab_sound.setVisibility(View.VISIBLE);
        } else {
            fab_sound.setVisibility(View.INVISIBLE);
        }

        // With a single entry both pairs of buttons are disabled, since index 0 is also the last.
        if (MainActivity.common.currentRecordNo == 0) {
            fab_previous.setEnabled(false);
            fab_first.setEnabled(false);
        } else {
            fab_previous.setEnabled(true);
            fab_first.setEnabled(true);
        }

        if (MainActivity.common.currentRecordNo == (dataEntries.size() - 1)) {
            fab_next.setEnabled(false);
            fab_last.setEnabled(false);
        } else {
            fab_next.setEnabled(true);
            fab_last.setEnabled(true);
        }
    }

    public void playAudio(String encodedSound) {
        try {
            fab_sound.setImageResource(R.drawable.stop);
            String url = "data:audio/mp3;base64," + encodedSound;

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            // On completion the player is released, so the next press builds a new one.
            mediaPlayer.setOnCompletionListener(mp -> {
                stopAudio();
            });
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception ex) {
            System.out.print(ex.getMessage());
            // The failed player is released and the icon set back, so the next press starts anew.
            stopAudio();
        }
    }

    /**
     * Resets the icon in every case and releases any player, so later calls with mediaPlayer null
     * only reset the icon.
     */
    public void stopAudio() {
        fab_sound.setImageResource(R.drawable.play_arrow);

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
