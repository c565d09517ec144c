/*
 * Checked exception that also logs its message at info level each time one is constructed, even if
 * it is never thrown.
 */
package com.peltanor.exceptions;

import com.peltanor.util.ALog;

public class AccountException extends AutomaticException {
    public AccountException(String user_has_not_linked_to_google_account) {
        super(user_has_not_linked_to_google_account);
        ALog.logInfo("Error: " + AccountException.class.getSimpleName() + ": " + user_has_not_linked_to_google_account);
    }
}
