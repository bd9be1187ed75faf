// Out of the build: library internals that the first commit had inlined in unnamed/PlaybackListener.java.
// The build calls the library's public API in their place; the first-commit lines are kept here verbatim.

// first commit lines 111-131: media3 session internals setting the custom layout (now a public session call)
            utils.refreshCustomActions();
            UiHolder uiHolder = utils.mediaSession;
            if (uiHolder != null) {
                // Throws if the list is null. Each session field gets its own immutable copy.
                Checks.checkNotNull("layout must not be null", customActions);
                MusicLibrarySession session = uiHolder.sessionImpl;
                ImmutableList immutable = ImmutableList.copyOf(customActions);
                session.customLayout = immutable;
                session.themeManager.customLayout = immutable;
                session.dispatchToControllers(new LayoutBroadcast(immutable, 0));
            }
            UiHolder uiHolder2 = utils.mediaSession;
            if (uiHolder2 != null) {
                Checks.checkNotNull("media button preferences must not be null", customActions);
                MusicLibrarySession session = uiHolder2.sessionImpl;
                ImmutableList immutable2 = ImmutableList.copyOf(customActions);
                session.mediaButtonPreferences = immutable2;
                ThemeManager themeManager = session.themeManager;
                themeManager.mediaButtonPreferences = immutable2;
                themeManager.refresh();
                session.dispatchToControllers(new LayoutBroadcast(immutable2, 1));

// first commit lines 147-151: media3 session internals setting the custom layout (now a public session call)
            UiHolder uiHolder3 = utils.mediaSession;
            if (uiHolder3 != null) {
                MusicLibrarySession session = uiHolder3.sessionImpl;
                ViewData notificationPreferences = session.notificationController();
                session.setAvailableCommands(notificationPreferences, new SettingsSet(set), NautilusMediaLibraryService.playerCommands());
