/*
 * A fragment with no view or state of its own: onCreate only passes the saved state to the base
 * class.
 */
package br.brasanix.agromet.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class FragmentConsulta extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
