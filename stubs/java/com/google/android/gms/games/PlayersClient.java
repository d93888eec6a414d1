// Stand-in for Google Play Games' PlayersClient: the current player's id is made from the
// signed-in account's id.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** A successful task with "player_" + the account id; failed (status 4) without an account. */
    public Task<String> getCurrentPlayerId() {
        if (account == null) {
            return Task.forException(new ApiException(4));
        }
        return Task.forResult("player_" + account.getId());
    }
}
