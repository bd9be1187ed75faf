/*
 * Defers one of two static CreateDigitalCredentialController calls until the Runnable is run,
 * passing along the stored controller and callback. The constructor fixes controller, callback and
 * kind, and run reads all three to pick the call. A kind of 0 selects PPWmakEiZE_x4OzgSZmQ1EKEEZU;
 * every other value, negatives included, selects YavMLMsRzQU8BMmQVnW8gKLEu38.
 */
package unnamed;

import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

public final class DigitalCredentialRunnable implements Runnable {
    public final CredentialCallback callback;
    public final CreateDigitalCredentialController controller;
    public final int kind;

    public DigitalCredentialRunnable(final CreateDigitalCredentialController createDigitalCredentialController, final CredentialCallback cb, final int i) {
        this.kind = i;
        this.controller = createDigitalCredentialController;
        this.callback = cb;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        final CredentialCallback callback = this.callback;
        final CreateDigitalCredentialController controller = this.controller;
        switch (kind) {
            default:
                CreateDigitalCredentialController.$r8$lambda$YavMLMsRzQU8BMmQVnW8gKLEu38(controller, callback);
                return;
            case 0:
                CreateDigitalCredentialController.$r8$lambda$PPWmakEiZE_x4OzgSZmQ1EKEEZU(controller, callback);
        }
    }
}
