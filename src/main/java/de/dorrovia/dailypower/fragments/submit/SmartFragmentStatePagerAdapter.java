/*
 * Keeps track of which page fragments a FragmentStatePagerAdapter currently has alive, so callers
 * can reach the fragment at a position. instantiateItem records each fragment in a position-keyed
 * SparseArray, and destroyItem removes it before the superclass tears it down.
 * getRegisteredFragment therefore returns null for pages that are not currently created.
 * Subclasses still supply the pages and the count.
 */
package de.dorrovia.dailypower.fragments.submit;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    SmartFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
