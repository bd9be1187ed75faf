// Out of the build: library internals that the first commit had inlined in com/brivavan/mobile/android/nautilus/ui/Activity_Main.java.
// The build calls the library's public API in their place; the first-commit lines are kept here verbatim.

// first commit lines 254-272: WindowInsetsControllerCompat internals (now WindowCompat.getInsetsController)
                final SoftKeyboardController insetsController = new SoftKeyboardController(decorView);

                final SystemBarsController controller;

                if (Build.VERSION.SDK_INT >= 35) {
                    controller = new SystemBarsController35(window, insetsController);
                } else if (Build.VERSION.SDK_INT >= 30) {
                    controller = new SystemBarsController30(window, insetsController);
                } else if (Build.VERSION.SDK_INT >= 26) {
                    controller = new SystemBarsController26(window, insetsController);
                } else {
                    controller = new SystemBarsController20(window, insetsController);
                }

                controller.setLightStatusBars(!topTintDark);
                controller.setLightNavigationBars(!defaultTintDark);

                // From API 35 the window colors are left to EdgeToEdgeApi35 rather than set to
                // transparent here.

// first commit lines 339-352: WindowInsetsControllerCompat internals (now WindowCompat.getInsetsController)
                    final SoftKeyboardController insetsController = new SoftKeyboardController(view);
                    final SystemBarsController controller;
                    if (Build.VERSION.SDK_INT >= 35) {
                        controller = new SystemBarsController35(window, insetsController);
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        controller = new SystemBarsController30(window, insetsController);
                    } else if (Build.VERSION.SDK_INT >= 26) {
                        controller = new SystemBarsController26(window, insetsController);
                    } else {
                        controller = new SystemBarsController20(window, insetsController);
                    }
                    // Uses the same mask that setupSystemBars passes to show(), so hiding and
                    // showing affect the same bars.
                    controller.hide(0x00000207);

// first commit lines 1001-1012: WindowInsetsControllerCompat internals (now WindowCompat.getInsetsController)
        final SoftKeyboardController insetsController = new SoftKeyboardController(view);
        final SystemBarsController controller;
        if (Build.VERSION.SDK_INT >= 35) {
            controller = new SystemBarsController35(window, insetsController);
        } else if (Build.VERSION.SDK_INT >= 30) {
            controller = new SystemBarsController30(window, insetsController);
        } else if (Build.VERSION.SDK_INT >= 26) {
            controller = new SystemBarsController26(window, insetsController);
        } else {
            controller = new SystemBarsController20(window, insetsController);
        }
        controller.show(0x00000207);

// first commit lines 417-431: FragmentTransaction internals (now FragmentManager.beginTransaction)
                final d fm = fragmentManager();

                final FragmentOps ft = new FragmentOps((fm));
                ft.enterAnimation = R.animator.slide_up;
                ft.exitAnimation = R.animator.slide_down;
                // Zero pop animations, so popping this transaction from the back stack is not
                // animated.
                ft.popEnterAnimation = ZERO;
                ft.popExitAnimation = ZERO;

                ft.show(authFragment);
                ft.commit(false);

                fm.y(true);
                fm.D();

// first commit lines 492-495: OnBackPressedDispatcher internals (now addCallback)
            final BackCallbackRemover     onBackPressedRemover = new BackCallbackRemover(onBackPressedCallback, null);
            final BackCallbackCancellable onBackPressedCancellable = new BackCallbackCancellable(onBackPressedCallback, onBackPressedRemover);
            onBackPressedCallback.cancellables.add(onBackPressedCancellable);
            ListOps.append(dispatcher.registry().callbacks, onBackPressedCancellable);

// first commit lines 1024-1050: Play services location task internals (now FusedLocationProviderClient.getLastLocation)
                if (PlayServicesAvailability.instance.isAvailable(app, PlayServicesVersion.code) == 0) {

                    final int locationApiVersion = LocationApi.apiVersion;
                    final ApiClient client  = new FusedLocationClient(this, this, FusedLocationClient.api, NoApiOptions.instance, ApiSettings.defaults);

                    final TaskCallBuilder request = TaskCallBuilder.builder();
                    request.features = LocationFeatures.currentLocation;
                    request.methodKey = 2414;

                    final PendingTask location = client.execute(0, request.build());

                    // Success and failure listeners are bound to this activity's lifecycle.
                    final LocationTaskListener onSuccessListener = new LocationTaskListener(4, this);
                    final ListenerQueue listeners = location.listenerQueue;
                    final MainThreadExecutor executor = MainThreadExecutors.main;
                    final TaskListenerEntry successEntry = new TaskListenerEntry((Executor) executor, (SuccessCallback) onSuccessListener);
                    listeners.enqueue(successEntry);
                    LifecycleListenerScope.forActivity(this).add(successEntry);
                    // Listeners are notified after each enqueue, so each entry is run against the
                    // task's state at the time it is added.
                    location.notifyListeners();

                    final LocationTaskListener onFailureListener = new LocationTaskListener(3, this);
                    final TaskListenerEntry failureEntry = new TaskListenerEntry((Executor) executor, (FailureCallback) onFailureListener);
                    listeners.enqueue(failureEntry);
                    LifecycleListenerScope.forActivity(this).add(failureEntry);
                    location.notifyListeners();
