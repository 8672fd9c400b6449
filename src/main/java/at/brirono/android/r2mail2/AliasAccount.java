/*
 * Represents an extra sender address on an existing account: it reuses that account's id, carries
 * its own email and optional display name, and its delete and save do nothing.
 */
package at.brirono.android.r2mail2;

import android.content.Context;

public class AliasAccount extends Account {

    AliasAccount(Context ctx, Account accountRef, String email) {
        super(ctx, accountRef.getId());
        setAccountEmail(email);
    }

    AliasAccount(Context ctx, Account accountRef, String email, String displayName) {
        super(ctx, accountRef.getId());
        setAccountEmail(email);
        setDisplayName(displayName);
    }

    @Override
    public void delete() {
        //dummy for alias
    }

    @Override
    public void save() {
        //dummy for alias
    }
}
