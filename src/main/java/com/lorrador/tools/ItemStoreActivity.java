package com.lorrador.tools;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: hands the purchase screen's answer on to ItemStore, which Unity's own
 * activity does not do.
 */
public class ItemStoreActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result that ItemStore does not claim goes on to Unity's activity, so no result is
        // handled twice.
        if (!ItemStore.handleStoreActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
