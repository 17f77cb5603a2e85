/*
 * Base fragment whose subclasses must implement the boolean onBackpress hook.
 */
package com.cylalio.gallerylock.iFragments;

import android.support.v4.app.Fragment;

public abstract class iBaseFragment extends Fragment {



    public abstract boolean onBackpress();
}
