/*
 * Supplies pages and titles for a tabbed pager: getCount and getPageTitle read the tabs list,
 * which starts with two titles and grows through addTab, and getItem builds a new fragment for the
 * index.
 */
package es.beltelor.elgolico.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.beltelor.elgolico.fragments.LeagueForumFragment;
import es.beltelor.elgolico.fragments.LeagueGamesFragment;
import es.beltelor.elgolico.fragments.LeagueTableFragment;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	public ArrayList<String> tabs = new ArrayList<String>();

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
		tabs.add("Partidos");
		tabs.add("Clasificación");
	}

	/**
	 * Since the list starts with two titles, the forum page at index 2 only appears after one call
	 * here.
	 */
	public void addTab(String description) {
		tabs.add(description);
	}
	
	@Override
	public Fragment getItem(int index) {

		Fragment frag = null;
		switch (index) {
		case 0:
			frag = new LeagueGamesFragment();
			break;
		case 1:
			frag = new LeagueTableFragment();
			break;
		case 2:
			frag = new LeagueForumFragment();
			break;
		}
		return frag;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position);
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

}
