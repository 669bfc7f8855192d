/*
 * Returns one random digit, 0 through 9, from a new Random on each call.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {

    public static int randomDigit(){
        Random    random       = new Random();
        int digit=random.nextInt(10);
        return digit;
    }

}
