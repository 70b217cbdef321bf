/*
 * Supplies the main pager with one page for each tab the user has left enabled. initTabs reads a
 * boolean for each pageEnum from the app's private preferences. It builds a fresh fragment for
 * each enabled page in a fixed order and records that page's title resource. getItem, getPageTitle
 * and getItemId then index that list by position. addTabPage and removeTabPage both rebuild the
 * list and call notifyDataSetChanged, so the preference must already hold the new value before
 * either is called.
 */
package com.dralario.pogodowyalert.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dralario.pogodowyalert.R;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.pageEnum;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Title resources in full tab order; the titles actually shown come from fragTitleMap, which
     * holds only the enabled pages.
     */
    @StringRes
    public static final int[] TAB_TITLES = {R.string.pogoda, R.string.lawiny, R.string.Burze, R.string.wind,
            R.string.Cameras, R.string.SAT, R.string.w_tatrach, R.string.history, R.string.about, R.string.settings};

    /**
     * Static, so all adapter instances share it and the latest initTabs call sets it; it starts at
     * the length of Globalne.TAB_TITLES and is overwritten in the constructor.
     */
    private static int count = Globalne.TAB_TITLES.length;

    private final Context mContext;


    /**
     * Enabled pages in display order; a page's index here is its pager position.
     */
    private LinkedList<IFrag> lista = new LinkedList<>();
    /**
     * Maps each fragment in lista to its title string resource.
     */
    private HashMap<IFrag,Integer> fragTitleMap = new HashMap<>();

    SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        Log.e("ADAPTER_","TUTAJ!!!");
        mContext = context;
        // Needs mContext assigned on the line above, since initTabs reads preferences through it.
        initTabs();
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        IFrag frag = lista.get(position);

        // A non-null getFragment() means the list entry itself is handed to the pager; otherwise a
        // PlaceholderFragment is made for this position.
        if (frag.getFragment() != null) {
            Log.e("PAGES", "Pos:" + position + "  :" + lista.get(position).getType().name());
            return frag.getFragment();
        }
        Log.e("PAGES", "Pos:" + position + "  :" + lista.get(position).getType().name());
        return PlaceholderFragment.newInstance(position);
    }

    /**
     * Titles are looked up by fragment identity. lista and fragTitleMap are cleared and filled
     * together, so every listed fragment has an entry.
     */
    @Override
    public CharSequence getPageTitle(int position) {

        return mContext.getResources().getString(fragTitleMap.get(lista.get(position)));
    }

    // Fragments are tagged by page, not position, so hiding a tab does not shift the pages after it.
    @Override
    public long getItemId(int position) {
        return lista.get(position).getType().val;
    }

    @Override
    public int getCount() {

        return count;
    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE marks every page as changed, so after notifyDataSetChanged the pager drops
        // its pages and asks for items again, picking up the rebuilt lista.
        return POSITION_NONE;
    }

    /**
     * Rebuilds from preferences, so the caller must have stored false for the page first;
     * SettingsFragment does this with apply(), which updates the in-memory preferences before
     * returning.
     */
    public void removeTabPage(pageEnum page) {
        this.initTabs();
        this.notifyDataSetChanged();
    }


    public void initTabs(){
        lista.clear();
        fragTitleMap.clear();

        // Same preference file and pageEnum-name keys that SettingsFragment writes.
        SharedPreferences prefs = mContext.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        IFrag frag;

        // A missing key reads as true, so every page is shown until the user unchecks it; pages
        // are added in this fixed order whatever order they were toggled in.
        if (prefs.getBoolean(pageEnum.POGODA.name(), true)){
            frag = PogodaFragment.newInstance(pageEnum.POGODA.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.pogoda);
        }
        if (prefs.getBoolean(pageEnum.LAWINY.name(), true)){
            frag = LawinyFragment.newInstance(pageEnum.LAWINY.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.lawiny);
        }
        if (prefs.getBoolean(pageEnum.BURZE.name(), true)){
            frag = BurzeFragment.newInstance(pageEnum.BURZE.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.Burze);
        }
        if (prefs.getBoolean(pageEnum.METEO.name(), true)){
            frag = MeteoFragment.newInstance(pageEnum.METEO.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.wind);
        }
        if (prefs.getBoolean(pageEnum.KAMERY.name(), true)){
            frag = CameraFragment.newInstance(pageEnum.KAMERY.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.Cameras);
        }
        if (prefs.getBoolean(pageEnum.SAT.name(), true)){
            frag = SATFragment.newInstance(pageEnum.SAT.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.SAT);
        }
        if (prefs.getBoolean(pageEnum.AKTUALNIE.name(), true)){
            frag = AktualnieFragment.newInstance(pageEnum.AKTUALNIE.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.w_tatrach);
        }
        if (prefs.getBoolean(pageEnum.HISTORIA.name(), true)){
            frag = HistoryFragment.newInstance(pageEnum.HISTORIA.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.history);
        }
        if (prefs.getBoolean(pageEnum.KONTAKT.name(), true)){
            frag = InfoFragment.newInstance(pageEnum.KONTAKT.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.about);
        }
        if (prefs.getBoolean(pageEnum.USTAWIENIA.name(), true)){
            frag = SettingsFragment.newInstance(pageEnum.USTAWIENIA.val);
            lista.add(frag);
            fragTitleMap.put(frag, R.string.settings);
        }
        // Example: with LAWINY and SAT unchecked, count becomes 8 and position 1 is BURZE.
        count = lista.size();

    }
    /**
     * Rebuilds from preferences in the same way as removeTabPage, so a re-enabled page appears in
     * its fixed place in the order, not at the end.
     */
    public void addTabPage(Activity activity) {
        this.initTabs();
        this.notifyDataSetChanged();
    }
}
