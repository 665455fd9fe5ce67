/*
 * Lifecycle observer that completes Google sign-in. It takes the result for request code 20001,
 * which GoogleSignInStarter launches, reads the signed-in account and reports through the
 * strategy's handlePreLoginResult. On success it first writes the account id and ID token into the
 * strategy's extra params and extras. On destroy it signs out, revokes access and unregisters the
 * strategy's login callback.
 */
package com.galnotra.sdk;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.galnotra.sdk.base.strategy.login.google.GoogleLoginStrategy;

public class GoogleActivityHandler extends LifeCycleObserver
{
    final GoogleLoginStrategy strategy;

    public GoogleActivityHandler(GoogleLoginStrategy s, String childClass)
    {
        super(childClass);
        strategy = s;
    }

    @Override
    protected void onActivityResult2(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != 20001)
            return;

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful())
        {
            try
            {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null)
                    strategy.handlePreLoginResult(false, -1, GoogleLoginStrategy.getExtraParams(strategy));
                else
                {
                    // The id goes in as player_id and the ID token as pass in the extra params
                    // sent with the result. The same pair is stored as third_party_open_id and
                    // third_party_access_token in the extras.
                    String id = account.getId();
                    String token = account.getIdToken();
                    GoogleLoginStrategy.getExtraParams(strategy).put("player_id", id);
                    GoogleLoginStrategy.getExtraParams(strategy).put("pass", token);
                    GoogleLoginStrategy.getExtras(strategy).putString("third_party_open_id", id);
                    GoogleLoginStrategy.getExtras(strategy).putString("third_party_access_token", token);
                    strategy.handlePreLoginResult(true, 0, GoogleLoginStrategy.getExtraParams(strategy));
                }
            }
            catch (ApiException exception)
            {
                strategy.handlePreLoginResult(false, -1, GoogleLoginStrategy.getExtraParams(strategy));
                exception.printStackTrace();
            }
            return;
        }
        // An unsuccessful task, a null account and an ApiException all report failure with -1 and
        // the unchanged extra params.
        strategy.handlePreLoginResult(false, -1, GoogleLoginStrategy.getExtraParams(strategy));
    }

    @Override
    protected void onDestroy()
    {
        if (GoogleLoginStrategy.getSignInClient(strategy) != null)
        {
            // Sign-out and revoke failures are only printed, so the callback is still unregistered
            // below.
            try
            {
                GoogleLoginStrategy.getSignInClient(strategy).signOut();
                GoogleLoginStrategy.getSignInClient(strategy).revokeAccess();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if (GoogleLoginStrategy.getLoginCallback(strategy) != null)
            SdkRuntime.getInstance().removeEventListener(GoogleLoginStrategy.getLoginCallback(strategy));
    }
}
