/*
 * Startup screen that picks the folder for the .sqlite databases and copies in any bundled
 * database assets that are missing there. It then either opens the chosen topic and moves on to
 * the search screen, or shows a message with a finish button. onViewCreated sets
 * MainActivity.common.dataBasesPath first, because checkDatabases, cacheTopics and copyTask all
 * build paths from it. When assets must be copied, copyTask runs in the background, reports
 * progress to the bar and finally asks the user to restart.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class InitialFragment extends Fragment
{
    /**
     * Results of checkDatabases; WAIT_FOR_COPY gets no branch in onViewCreated because copyTask
     * drives the screen until it finishes.
     */
    private static final int ALL_OK = 0;
    private static final int WAIT_FOR_COPY = 1;
    private static final int NEED_NODATA_VERSION = 2;
    private static final int NEED_DATA_VERSION = 3;
    /**
     * Written on copyTask's worker thread and read on the main thread by updateDesc, which
     * mHandler posts right after each write.
     */
    String reqdText = "";
    private Button finish_Button;
    private TextView initial_Text;
    private ProgressBar progressBar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable updateDesc = new Runnable()
    {
        @Override
        public void run()
        {
            initial_Text.setText(reqdText);
        }
    };
    /**
     * Posted once every asset has been tried, so the copied files are checked again on the next
     * launch.
     */
    private final Runnable finishedCopying = new Runnable()
    {
        @Override
        public void run()
        {
            initial_Text.setText(getString(R.string.restart));
            finish_Button.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.initial_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progressBar);

        initial_Text = view.findViewById(R.id.initial_text);

        finish_Button = view.findViewById(R.id.finish_button);
        // Ends the activity and then the whole process, so the next start reruns the checks here
        // from the beginning.
        finish_Button.setOnClickListener(v ->
        {
            getActivity().finish();
            System.exit(0);
        });

        finish_Button.setVisibility(View.INVISIBLE);

        // create folder on external storage if necessary
        File[] externalDirs = BaseApplication.getAppContext().getExternalFilesDirs(null);
        for (File externalDir : externalDirs) {
            if (!externalDir.exists()) {
                externalDir.mkdirs();
            }
        }

        // getExternalFilesDirs lists the primary storage first; with a second volume, the
        // useExternalStorage preference picks index 1, otherwise the primary folder is used.
        if (externalDirs.length == 1) { // only one folder no choice
            MainActivity.common.dataBasesPath = BaseApplication.getAppContext().getExternalFilesDir(null).getPath() + "/";
        } else {
            boolean useExternalStorage = MainActivity.appPrefs.getAppPrefBool("useExternalStorage");
            if (useExternalStorage)
                MainActivity.common.dataBasesPath = BaseApplication.getAppContext().getExternalFilesDirs(null)[1].getPath() + "/";
            else
                MainActivity.common.dataBasesPath = BaseApplication.getAppContext().getExternalFilesDir(null).getPath() + "/";
        }

        Integer result = checkDatabases();
        // Only ALL_OK continues into the app. Topics come from the database file names; the saved
        // topic is kept if it is still among them, otherwise the first topic in sorted order is
        // chosen and saved back.
        if (result == ALL_OK) {
            cacheTopics();
            if (cacheTopics().isEmpty()) {
                initial_Text.setText(getString(R.string.need_data));
                finish_Button.setVisibility(View.VISIBLE);
                return;
            }

            List<String> allTopics = cacheTopics();
            String currentTopic = MainActivity.appPrefs.getAppPreference("topic");

            if (!allTopics.contains(currentTopic))
                currentTopic = "";

            if (currentTopic.isEmpty()) {
                currentTopic = allTopics.get(0);
                MainActivity.appPrefs.setAppPreference("topic", currentTopic);
            }

            // Record and category are reset so the search screen starts at record 0 and selects
            // its first category.
            MainActivity.common.topics = allTopics;
            MainActivity.common.currentTopic = currentTopic;
            MainActivity.common.currentRecordNo = 0;
            MainActivity.common.currentCategory = "";
            MainActivity.common.openDb();

            NavHostFragment.findNavController(this).navigate(R.id.action_InitialFragment_to_SearchFragment);
        } else if (result == NEED_DATA_VERSION) {
            initial_Text.setText(getString(R.string.need_data));
            finish_Button.setVisibility(View.VISIBLE);
        } else if (result == NEED_NODATA_VERSION) {
            initial_Text.setText(getString(R.string.need_no_data));
            finish_Button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans the asset root for .sqlite files. If any is absent from dataBasesPath, it starts
     * copyTask on those and returns WAIT_FOR_COPY at once. Otherwise it returns
     * NEED_NODATA_VERSION whenever such assets exist, ALL_OK when the folder holds at least one
     * .sqlite file, and NEED_DATA_VERSION when it holds none. A failed asset listing is logged and
     * treated as having no assets.
     */
    private Integer checkDatabases()
    {
        boolean haveAssets = false;

        try
        {
            List<String> newAssets = new ArrayList<>();
            String[] assetList = BaseApplication.getAppContext().getAssets().list("");
            for (String assetName : assetList)
            {
                // Lower-casing makes the match ignore case, so a .SQLITE asset counts too.
                if (assetName.toLowerCase().endsWith(".sqlite"))
                {
                    haveAssets = true;
                    String dbFile = MainActivity.common.dataBasesPath + assetName;
                    File dBase = new File(dbFile);
                    if (!dBase.exists())
                        newAssets.add(assetName);
                }
            }

            if (!newAssets.isEmpty())
            {
                new copyTask().execute(newAssets);
                return WAIT_FOR_COPY;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        boolean haveDatabases = false;
        // listFiles returns null when the path is missing or unreadable, which is handled as no
        // databases.
        File[] files = new File(MainActivity.common.dataBasesPath).listFiles();

        if (files != null)
        for (File file : files)
        {
            if (file.getName().toLowerCase().endsWith(".sqlite"))
            {
                haveDatabases = true;
                break;
            }
        }

        if (haveAssets)
            return NEED_NODATA_VERSION;

        if (haveDatabases)
            return ALL_OK;
        else
            return NEED_DATA_VERSION;
    }

    /**
     * Builds the topic list from file names: the 7-character .sqlite suffix is cut, then the first
     * 7 characters, and underscores become spaces, so prefix_Sea_Birds.sqlite gives Sea Birds.
     * Sorting ignores case, so bird comes before Owl.
     */
    private List<String> cacheTopics()
    {
        List<String> topicList = new ArrayList<>();
        File[] files = new File(MainActivity.common.dataBasesPath).listFiles();

        if (files != null)
        {

            for (File file : files)
            {
                String fileName = file.getName();
                if (fileName.toLowerCase().endsWith(".sqlite"))
                {
                    String topic = fileName.substring(0, fileName.length() - 7);
                    topic = topic.substring(7).replace("_", " ");
                    topicList.add(topic);
                }
            }
            topicList.sort((first, second) -> first.compareToIgnoreCase(second));
        }
        return topicList;
    }

    /**
     * Copies the listed asset databases into dataBasesPath on a worker thread, updating the label
     * for each file and the progress bar as bytes are written.
     */
    private class copyTask extends AsyncTask<List<String>, Integer, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            // Progress is sent as a percentage of the current file, so it restarts at 0 for each
            // asset.
            progressBar.setMax(100);
        }

        @Override
        protected Integer doInBackground(List<String>... params)
        {
            List<String> newAssets = params[0];

            for (String assetName : newAssets)
            {
                // Same cut as in cacheTopics, but underscores stay, so prefix_Sea_Birds.sqlite is
                // shown as Sea_Birds.
                String topic = assetName.substring(7, assetName.length() - 7);
                reqdText = "Caching the " + topic + " database";

                mHandler.post(updateDesc);

                publishProgress(0);

                String dbFile = MainActivity.common.dataBasesPath + assetName;
                try (InputStream inputStream = BaseApplication.getAppContext().getAssets().open(assetName);
                     OutputStream outputStream = new FileOutputStream(dbFile))
                {
                    // The expected size is taken from available() before reading; fileSize is a
                    // double, so with 4096 bytes and 2048 copied, 2048 / 4096.0 * 100 rounds to
                    // 50.
                    double fileSize = inputStream.available();

                    byte[] buffer = new byte[1024];
                    int length;
                    int totalRead = 0;

                    // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
                    while ((length = inputStream.read(buffer)) > 0)
                    {
                        outputStream.write(buffer, 0, length);
                        totalRead = totalRead + length;
                        Integer progressValue = (int) Math.round(totalRead / fileSize * 100);
                        publishProgress(progressValue);
                    }
                    outputStream.flush();
                } catch (IOException exception)
                {
                    // A failed file is logged and its partial copy deleted, so the next start
                    // copies it again. The loop goes on with the next asset, and onPostExecute
                    // still runs.
                    exception.printStackTrace();
                    new File(dbFile).delete();
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            mHandler.post(finishedCopying);
        }
    }

}
