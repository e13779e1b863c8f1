package org.dorlalor.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    @Test
    public void thanksContinueOpensDashboard() {
        ThanksScreenActivity thanks = Robolectric.setupActivity(ThanksScreenActivity.class);
        thanks.findViewById(R.id.continuebutton).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
