package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAgreesToEulaAndReachesScanner() throws Exception {
        Phone.startToScanner(null);
        assertEquals("true", Phone.saved("conf_eula_agreed"));
    }
}
