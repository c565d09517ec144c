/*
 * Empty marker classes posted on the shared event bus to report an authentication outcome.
 */
package com.peltanor.ui;

public class UIEvents {
    public static class AuthSuccess {}

    public static class AuthFailed {}
}
