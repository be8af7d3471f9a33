/*
 * Moves every .sqlite database between the first two app-specific external files directories,
 * entries 0 and 1, toward the one picked in a two-button radio group, then records the choice and
 * reopens the database. The move button calls moveData, which lists the files in the source
 * folder. If there are none it navigates straight back to the search screen. Otherwise it locks
 * the controls, closes the database and starts copyTask, which copies each file on a background
 * thread while posting the current name and a percentage. When copyTask ends it posts
 * finishedCopying, which deletes the sources, saves the preference, sets dataBasesPath, reopens
 * the database and navigates back; pushData, moveList and reqdText carry state between these
 * steps.
 */
package brabenix.ff;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageFragment extends Fragment{

    /**
     * Return codes of moveData: COPY_NOT_REQUIRED lets the move listener leave at once, while
     * WAIT_FOR_COPY leaves navigation to finishedCopying.
     */
    private static final int COPY_NOT_REQUIRED = 0, WAIT_FOR_COPY = 1;
    /**
     * Entry 0 is treated as internal storage and entry 1 as the SD card; populateRadioGroup checks
     * that a second entry exists before enabling a move.
     */
    File externalDirs[] = BaseApplication.getAppContext().getExternalFilesDirs(null);
    Button quit_Button, move_Button;
    String reqdText;
    RadioGroup radioGroup;
    RadioButton radioButton1, radioButton2;
    ProgressBar progressBar;
    private TextView storage_text;
    List<String> moveList;
    /**
     * True means data goes from entry 0 to entry 1; moveData sets it from the checked button, and
     * copyTask and finishedCopying read it, so it must stay fixed while a copy runs.
     */
    boolean pushData = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted to the main looper because doInBackground cannot touch the TextView; it shows
     * whatever reqdText holds when it runs.
     */
    private final Runnable updateDesc = new Runnable() {
        @Override
        public void run() {
            storage_text.setText(reqdText);
        }
    };

    /**
     * Runs on the main thread after copyTask, when moveList holds only the files that copied
     * without an IOException.
     */
    private final Runnable finishedCopying = new Runnable() {
        @Override
        public void run() {
            // Time to delete the files from the loser
            for (String asset:moveList) {
                // The copies came from the folder that pushData chose as the source, which is not
                // always the one that dataBasesPath still names here.
                File file = new File(externalDirs[pushData ? 0 : 1], asset);
                file.delete();
            }
            // Update the preferences
            if (pushData) {
                MainActivity.appPrefs.setAppPrefBool("useExternalStorage", true);
                MainActivity.common.dataBasesPath = BaseApplication.getAppContext().getExternalFilesDirs(null)[1].getPath() + "/";
            } else {
                MainActivity.appPrefs.setAppPrefBool("useExternalStorage", false);
                MainActivity.common.dataBasesPath = BaseApplication.getAppContext().getExternalFilesDirs(null)[0].getPath() + "/";
            }
            // Open database in the new location
            MainActivity.common.openDb();
            // Exit
            NavHostFragment.findNavController(StorageFragment.this)
                    .navigate(R.id.action_StorageFragment_to_SearchFragment);
        }
    };

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.storage_fragment, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        quit_Button = view.findViewById(R.id.quit_button);
        quit_Button.setOnClickListener(view1 ->
                NavHostFragment.findNavController(StorageFragment.this)
                        .navigate(R.id.action_StorageFragment_to_SearchFragment));

        move_Button = view.findViewById(R.id.move_button);
        move_Button.setOnClickListener(view1 -> {
            // With files to move, the fragment stays open until finishedCopying navigates away.
            if (moveData() == COPY_NOT_REQUIRED) {
                NavHostFragment.findNavController(StorageFragment.this)
                        .navigate(R.id.action_StorageFragment_to_SearchFragment);
                }
        });

        radioGroup = view.findViewById(R.id.radioGroup);
        radioButton1 = view.findViewById(R.id.radioButton1);
        radioButton2 = view.findViewById(R.id.radioButton2);
        progressBar  = view.findViewById(R.id.progressBar);
        storage_text = view.findViewById(R.id.storage_text);

        populateRadioGroup();
    }

    void populateRadioGroup() {
        boolean useExternalStorage;

        useExternalStorage = MainActivity.appPrefs.getAppPrefBool("useExternalStorage");

        radioButton1.setText(R.string.internal_storage);
        // With only one directory, the SD option and move button are disabled, so moveData is
        // never reached here without an entry 1.
        if (externalDirs.length > 1)
            radioButton2.setText(R.string.sd_card);
        else {
            radioButton2.setEnabled(false);
            move_Button.setEnabled(false);
        }

        // Preselects the button matching where data lives now; choosing it again makes moveData
        // list the other folder instead.
        if (useExternalStorage)
            radioGroup.check(R.id.radioButton2);
        else
            radioGroup.check(R.id.radioButton1);
    }

    int moveData() {
        int radioButtonID;

        pushData = false;
        radioButtonID = radioGroup.getCheckedRadioButtonId();
        if (radioButtonID == R.id.radioButton2)
            pushData = true;

        //Get List of databases to move

        String fromPath;
        // The source is the folder opposite the selected target: selecting the SD card
        // (radioButton2) copies from entry 0.
        if (pushData)
            fromPath = externalDirs[0].getPath() + "/";
        else
            fromPath = externalDirs[1].getPath() + "/";
        moveList = new ArrayList<>();

        File f = new File(fromPath);
        File files[] = f.listFiles();
        if (files != null)
        for (File aFile : files) {
            // The match ignores case, so "x.SQLITE" is included; other files and subfolders are
            // not moved.
            if (aFile.getName().toLowerCase().endsWith(".sqlite")) {
                moveList.add(aFile.getName());
            }
        }

        // The quit and move buttons and both choices are disabled, and the database is closed,
        // before copying starts so no second move can begin and the files are not held open.
        if (!moveList.isEmpty())  {
            quit_Button.setEnabled(false);
            move_Button.setEnabled(false);
            radioButton1.setEnabled(false);
            radioButton2.setEnabled(false);

            MainActivity.common.closeDb();

            new copyTask().execute(moveList);

            return WAIT_FOR_COPY;
        } else
            return COPY_NOT_REQUIRED;
    }

    private class copyTask extends AsyncTask<List<String>, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            progressBar.setMax(100);
        }

        @Override
        protected Integer doInBackground(List<String>... params) {
            // Iterates a copy because the catch block removes failed names from moveList, which is
            // the list passed in; removing from the list being iterated would throw
            // ConcurrentModificationException.
            List<String> myFiles = new ArrayList<>(params[0]);
            String fromPath, toPath;

            if (pushData) {
                fromPath = externalDirs[0].getPath() + "/";
                toPath = externalDirs[1].getPath() + "/";
            } else {
                fromPath = externalDirs[1].getPath() + "/";
                toPath = externalDirs[0].getPath() + "/";
            }

            for (String nextFile : myFiles) {
                // Drop the seven-character prefix and the ".sqlite" suffix
                String topic = nextFile.substring(7,
                        nextFile.length() - 7);

                // Written here on the worker thread and read by updateDesc on the main thread.
                reqdText = "Moving the " + topic + " database";
                mHandler.post(updateDesc);
                // Resets the bar to 0 at the start of each file.
                publishProgress(0);

                try (InputStream fromFile = new FileInputStream(fromPath + nextFile);
                     OutputStream toFile = new FileOutputStream(toPath + nextFile)) {
                    // The total comes from available() before any read, and doubles keep the ratio
                    // fractional: with 2048 bytes, after one 1024-byte read, 1024/2048*100 gives
                    // progress 50.
                    double availableLength = fromFile.available(), copiedLength = 0;
                    int readLength;
                    int progress;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; each pass copies at
                    // most 1024 bytes.
                    while ((readLength = fromFile.read(buffer)) > 0) {
                        toFile.write(buffer, 0, readLength);
                        copiedLength += readLength;
                        progress = (int) Math.round((copiedLength/availableLength)*100);
                        publishProgress(progress);
                    }
                    toFile.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The half-written copy goes, and finishedCopying keeps the source of a file
                    // that was not moved.
                    new File(toPath + nextFile).delete();
                    moveList.remove(nextFile);
                }
            }

            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the main thread, so the bar can be updated here.
            progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Hands off to finishedCopying however many files failed; those dropped from moveList
            // keep their source.
            mHandler.post(finishedCopying);
        }
    }

}
