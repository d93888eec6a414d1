// Stand-in for the Facebook Android SDK's CallbackManager: the activity hands its results here,
// and Factory.create() returns the stand-in's CallbackManagerImpl, which routes them by request
// code.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
