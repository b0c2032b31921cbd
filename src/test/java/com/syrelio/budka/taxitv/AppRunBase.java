package com.syrelio.budka.taxitv;

import org.junit.After;
import org.junit.Before;

/**
 * A test of the running app: each test gets the API server stand-in and the app pointed at it.
 */
abstract class AppRunBase {
    AppRun run;

    @Before
    public void startServer() throws Exception {
        run = new AppRun();
    }

    @After
    public void stopApp() {
        run.stop();
    }
}
