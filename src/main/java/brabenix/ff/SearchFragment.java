/*
 * Search screen where the user picks a topic and a category, types text to filter the entries, and
 * taps one to open it. Selecting a topic reopens the database if the topic changed and loads its
 * categories. Selecting a category reloads the sorted entries through setDataAdapter and clears
 * the search field. Text changes run textInputWatcher, which builds tempData from allData and
 * posts mUpdateResults to copy it into filteredList, the list the item adapter shows. Topic,
 * category, text, entries and naming mode are shared through MainActivity, and past searches are
 * kept per topic as one pipe-separated preference.
 */
package brabenix.ff;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class SearchFragment extends Fragment
{
    /**
     * Null when the first category is selected, otherwise that category's name; setDataAdapter
     * passes it to getDataEntries.
     */
    String categoryMatch = null;
    private EditText searchText;
    private Button namesButton;
    private Spinner searchStackSpinner;
    private Spinner categorySpinner;
    private ListView listView;
    private ArrayAdapter<CategoryEntry> categoryAdapter;
    /**
     * allData is the full sorted list for the category. filteredList is the list the adapter is
     * built on and is changed in place. tempData carries the next filter result to mUpdateResults.
     */
    private List<DataEntry> allData;
    private List<DataEntry> filteredList;
    private ArrayAdapter<DataEntry> itemAdapter;
    private List<DataEntry> tempData;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TextWatcher textInputWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        // Filters allData by a case-insensitive substring match on the genus when useScientific is
        // set, otherwise on the common name; empty text keeps every entry. For example, typing ow
        // matches both Owl and Brown Hawk.
        @Override
        public void afterTextChanged(Editable s)
        {
            if (s.length() == 0)
                tempData = new ArrayList<>(allData);
            else
            {
                tempData = new ArrayList<>();
                for (DataEntry dataEntry : allData)
                {
                    if (MainActivity.useScientific)
                    {
                        if (dataEntry.genus().toLowerCase().contains(
                                s.toString().toLowerCase()))
                            tempData.add(dataEntry);
                    }
                    else
                    {
                        if (dataEntry.name().toLowerCase().contains(
                                s.toString().toLowerCase()))
                            tempData.add(dataEntry);
                    }
                }
            }

            // Posting to the main looper makes the list update run only after this callback has
            // returned.
            MainActivity.common.searchText = s.toString();
            mHandler.post(mUpdateResults);
        }
    };
    /**
     * Refills filteredList instead of replacing it, because itemAdapter holds that list object;
     * the null check skips updates that arrive before setDataAdapter has built them.
     */
    private final Runnable mUpdateResults = new Runnable()
    {
        @Override
        public void run()
        {
            if ((itemAdapter != null) && (filteredList != null) && (tempData != null))
            {
                filteredList.clear();
                itemAdapter.notifyDataSetChanged();

                filteredList.addAll(tempData);
                tempData.clear();
                itemAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        searchText = view.findViewById(R.id.searchText);
        searchText.addTextChangedListener(textInputWatcher);

        Spinner topicSpinner = view.findViewById(R.id.topicSpinner);

        categorySpinner = view.findViewById(R.id.categorySpinner);

        listView = view.findViewById(R.id.listview);
        // The tapped position indexes filteredList, so that list is handed over with it, and the
        // current text joins the search history before leaving.
        listView.setOnItemClickListener((parent, itemView, position, id) ->
        {
            MainActivity.common.dataEntries = filteredList;
            MainActivity.common.currentRecordNo = position;
            storePriorSearch();
            NavHostFragment.findNavController(this).navigate(R.id.action_SearchFragment_to_DataFragment);
        });

        namesButton = view.findViewById(R.id.namesButton);
        namesButton.setOnClickListener(v ->
        {
            // Mode switching is skipped for the Minerals & Gems topic. The label is set to the
            // mode being switched to, so after the flip it names the ordering in use.
            if (!MainActivity.common.currentTopic.equals("Minerals & Gems"))
            {
                if (!MainActivity.useScientific)
                    namesButton.setText(R.string.scientific);
                else
                    namesButton.setText(R.string.common);
                MainActivity.useScientific = !MainActivity.useScientific;

                // The list is rebuilt before the text is cleared, as the category listener does,
                // so the filter that the clearing posts copies the re-sorted entries.
                setDataAdapter();

                // The saved text is reset as well, so the search starts empty in the new mode.
                MainActivity.common.searchText = "";
                searchText.getText().clear();
                searchText.append(MainActivity.common.searchText);
            }
        });

        // With no topics, no topic or category listener is attached and the list never gets an
        // adapter.
        if (!MainActivity.common.topics.isEmpty())
        {
            ArrayAdapter<String> topicAdapter = new ArrayAdapter<>(BaseApplication.getAppContext(), R.layout.spinner_style,
                    MainActivity.common.topics);
            topicSpinner.setAdapter(topicAdapter);

            if (!MainActivity.common.currentTopic.isEmpty())
            {
                // Selects the entry equal to the saved topic; if none matches, the spinner keeps
                // its default selection.
                for (int i = 0; i < topicAdapter.getCount(); i++)
                {
                    if (Objects.equals(topicAdapter.getItem(i), MainActivity.common.currentTopic))
                        topicSpinner.setSelection(i);
                }
            }

            // new topic selected
            topicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                {
                    // Also runs for the initial selection. When the topic differs from the saved
                    // preference, the preference is updated, the search text is cleared, the
                    // database is reopened and common-name mode is restored.
                    String selectedTopic = (String) adapterView.getItemAtPosition(i);
                    MainActivity.common.currentTopic = selectedTopic;

                    if (!MainActivity.common.currentTopic.equals(MainActivity.appPrefs.getAppPreference("topic")))
                    {
                        MainActivity.appPrefs.setAppPreference("topic", MainActivity.common.currentTopic);
                        MainActivity.common.searchText = "";
                        searchText.getText().clear();
                        MainActivity.common.openDb();
                        namesButton.setText(R.string.common);
                        MainActivity.useScientific = false;
                    }

                    // Categories are rebuilt on every topic selection, and a new category listener
                    // is attached each time, replacing the earlier one.
                    List<CategoryEntry> categoryEntries = MainActivity.common.getCategories(MainActivity.common.currentTopic);
                    categoryAdapter = new ArrayAdapter<>(BaseApplication.getAppContext(), R.layout.spinner_style, categoryEntries);

                    categorySpinner.setAdapter(null);
                    categorySpinner.setAdapter(categoryAdapter);

                    // A remembered category is selected by name, and the spinner stays on its
                    // default if none matches; a null or empty category selects entry 0.
                    if ((MainActivity.common.currentCategory != null) && !MainActivity.common.currentCategory.isEmpty())
                    {
                        for (int i2 = 0; i2 < categoryAdapter.getCount(); i2++)
                        {
                            if (categoryAdapter.getItem(i2).name().equals(MainActivity.common.currentCategory))
                                categorySpinner.setSelection(i2);
                        }
                    } else
                        categorySpinner.setSelection(0);

                    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            // Entry 0 means no category filter, so categoryMatch stays null for
                            // getDataEntries.
                            String selectedCategory = ((CategoryEntry) adapterView.getItemAtPosition(i)).name();
                            MainActivity.common.currentCategory = selectedCategory;

                            categoryMatch = null;
                            if (i != 0)
                                categoryMatch = MainActivity.common.currentCategory;

                            // The list is rebuilt first, so clearing the field, which fires the
                            // watcher, filters the new entries.
                            setDataAdapter();

                            searchText.getText().clear();
                            searchText.append(MainActivity.common.searchText);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                        {
                            Toast.makeText(BaseApplication.getAppContext(), "No selection", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {
                    Toast.makeText(BaseApplication.getAppContext(), "No selection", Toast.LENGTH_LONG).show();
                }
            });
        } // end if not empty topics

        searchStackSpinner = view.findViewById(R.id.searchStackSpinner);
        searchStackSpinner.setDropDownHorizontalOffset(15);
        populateSearchStackSpinner();
        searchStackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The prior_search heading is ignored. The clear_search entry empties the field
                // and reloads the list. Any other entry is an old search that is put back into the
                // field, which fires the watcher. Both of these reset the spinner to the heading
                // and hide the keyboard.
                String searchString = searchStackSpinner.getSelectedItem().toString();

                if (!searchString.isEmpty())
                {
                    if (!getResources().getString(R.string.prior_search).equals(searchString))
                    {
                        if (getResources().getString(R.string.prior_search).equals(searchString) ||
                                getResources().getString(R.string.clear_search).equals(searchString))
                        {
                            searchText.getText().clear();
                            setDataAdapter();
                            itemAdapter.notifyDataSetChanged();
                            searchStackSpinner.setSelection(0);
                            hideKeyboard();
                        } else
                        {
                            searchText.setText(searchString); // an old string
                            searchStackSpinner.setSelection(0);
                            hideKeyboard();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * Loads the entries for categoryMatch, sorts them by genus or by name to match the current
     * mode, and installs a new adapter over a copy, so filtering never changes allData. The sort
     * is case-sensitive, so Zebra comes before apple.
     */
    private void setDataAdapter()
    {
        allData = MainActivity.common.getDataEntries(categoryMatch);

        if (MainActivity.useScientific)
            allData.sort(Comparator.comparing(DataEntry::genus));
        else
            allData.sort(Comparator.comparing(DataEntry::name));

        filteredList = new ArrayList<>(allData);
        // Stores the full list, not the filtered one; an item click then replaces it with
        // filteredList.
        MainActivity.common.dataEntries = allData;
        itemAdapter = new ArrayAdapter<>(BaseApplication.getAppContext(), R.layout.list_style, filteredList);
        listView.setAdapter(null);
        listView.setAdapter(itemAdapter);
    }

    /**
     * Lays the list out as the prior_search heading, then the stored searches newest first, then
     * clear_search; with no history, the spinner is hidden. History is read for the topic that is
     * current when the view is made.
     */
    private void populateSearchStackSpinner()
    {
        if (searchStackSpinner == null)
            return;

        ArrayList<String> searchStack = new ArrayList<>();
        String priorSearch = MainActivity.appPrefs.getAppPreference(MainActivity.common.currentTopic);

        if (!priorSearch.isEmpty())
        {
            searchStack.add(getResources().getString(R.string.prior_search));
            // The pipe is escaped because split takes a regular expression.
            String[] oldSearches = priorSearch.split("\\|");
            searchStack.addAll(Arrays.asList(oldSearches));
            searchStack.add(getResources().getString(R.string.clear_search));
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(BaseApplication.getAppContext(), R.layout.search_item, searchStack);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.search_item);
            searchStackSpinner.setAdapter(spinnerArrayAdapter);
            searchStackSpinner.setVisibility(View.VISIBLE);
        } else // blank out search stack spinner
        {
            searchStackSpinner.setAdapter(null);
            searchStackSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the current text at the front of the topic's history and keeps up to 9 older entries,
     * leaving out any that equal it ignoring case, so at most 10 are stored. For example, history
     * owl|Hawk|eagle with text hawk gives hawk|owl|eagle. Empty text leaves the history untouched.
     */
    private void storePriorSearch()
    {
        String priorSearch = MainActivity.appPrefs.getAppPreference(MainActivity.common.currentTopic);
        String[] oldSearches = priorSearch.split("\\|");
        StringBuilder newSearch = new StringBuilder(searchText.getText().toString());

        if (newSearch.length() > 0)
        {
            if (!priorSearch.isEmpty())
            {
                int loopEnd = Math.min(oldSearches.length, 9);
                for (int loopCount = 0; loopCount < loopEnd; loopCount++)
                {
                    if (!oldSearches[loopCount].equalsIgnoreCase(searchText.getText().toString()))
                    {
                        newSearch.append("|").append(oldSearches[loopCount]);
                    }
                }
            }
            MainActivity.appPrefs.setAppPreference(MainActivity.common.currentTopic, newSearch.toString());
        }
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
