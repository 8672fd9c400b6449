/*
 * Holds the account being set up or edited, its e-mail provider and two setup flags (manual setup,
 * authentication type). Choosing an account by id or by object stores it in a LiveData and starts
 * a new background provider lookup keyed on the account's e-mail address. That lookup fills the
 * provider value later, on the main thread. Until then getProvider returns null and
 * updateAccountWithProviderData does nothing; saveAccount persists the current account.
 */
package at.brirono.android.r2mail2.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import at.brirono.android.r2mail2.Account;
import at.brirono.android.r2mail2.EmailProvider;

public class AccountViewModel extends AndroidViewModel {

    final private MutableLiveData<Account> account = new MutableLiveData<>();
    /**
     * Starts as false, so getManualSetup can unbox it before any setter has run.
     */
    private MutableLiveData<Boolean> manualSetup = new MutableLiveData<>(false);
    /**
     * Stays "none" until setAuthentication is called.
     */
    private MutableLiveData<String> authentication = new MutableLiveData<>("none");
    private ProviderLiveData provider;

    public AccountViewModel(@NonNull Application app, String accountId) {
        super(app);

        // Without an id no lookup is started: the empty ProviderLiveData keeps a null value, so
        // hasProvider returns false.
        if (accountId == null) {
            provider = new ProviderLiveData();
        } else {
            Account account = new Account(this.getApplication(), accountId);
            this.account.setValue(account);
            provider = new ProviderLiveData(app, account.getAccountEmail());
        }
    }

    public AccountViewModel(@NonNull Application app) {
        this(app, null);
    }

    public boolean hasAccount() {
        return getAccount() != null;
    }

    public Account getAccount() {
        return account.getValue();
    }

    public String getAccountId() {
        return account.getValue() == null ? null : account.getValue().getId();
    }

    public void setAccount(Account account) {
        this.account.setValue(account);
        this.provider = new ProviderLiveData(getApplication(), account.getAccountEmail());
    }

    /**
     * A null id clears both the account and the provider reference; getProvider checks for that
     * null reference.
     */
    public void setAccount(String accountId) {
        if (accountId == null) {
            this.account.setValue(null);
            this.provider = null;
        } else {
            Account account = new Account(this.getApplication(), accountId);
            this.account.setValue(account);
            this.provider = new ProviderLiveData(getApplication(), account.getAccountEmail());
        }
    }

    public void saveAccount() {
        if (account.getValue() != null) {
            account.getValue().save();
        }
    }

    public void updateAccountWithProviderData() {
        // Does nothing while the background lookup is still running, because the provider value
        // stays null until onPostExecute sets it.
        if (hasAccount() && provider.getValue() != null) {
            provider.getValue().updateAccount(account.getValue());
        }
    }

    public boolean hasProvider() {
        return getProvider() != null;
    }

    public EmailProvider getProvider() {
        return provider == null ? null : provider.getValue();
    }

    public void setProvider(EmailProvider provider) {
        this.provider.setValue(provider);
    }

    public boolean getManualSetup() {
        return manualSetup.getValue();
    }

    public void setManualSetup(boolean manualSetup) {
        this.manualSetup.setValue(manualSetup);

    }

    public String getAuthentication() {
        return authentication.getValue();
    }

    public void setAuthentication(String authentication) {
        this.authentication.setValue(authentication);
    }

    /**
     * LiveData whose value is set once, by a background lookup started in the two-argument
     * constructor; the no-argument form starts no lookup, so its value stays null.
     */
    public class ProviderLiveData extends MutableLiveData<EmailProvider> {
        private final Context context;
        private final String email;

        ProviderLiveData() {
            this.context = null;
            this.email = null;
        }

        ProviderLiveData(Context context, String email) {
            this.context = context;
            this.email = email;
            loadProvider();
        }

        private void loadProvider() {
            // look up the provider for the e-mail address in the background
            new AsyncTask<Void, Void, EmailProvider>() {
                @Override
                protected EmailProvider doInBackground(Void... params) {
                    return EmailProvider.getForEmail(context, email);
                }

                @Override
                protected void onPostExecute(EmailProvider provider) {
                    setValue(provider);
                }
            }.execute();
        }
    }
}
