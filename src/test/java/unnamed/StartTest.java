package unnamed;

import static org.junit.Assert.assertEquals;


import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(null);
    }

    @Test
    public void firstStartAgreesToEulaAndReachesScanner() throws Exception {
        Phone.waitPage("eula");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitPage("help0");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("CameraScreen");
        assertEquals("true", Phone.saved("conf_eula_agreed"));
    }
}
