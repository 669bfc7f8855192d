/*
 * On any input event, adds flag 4, stops the scan engine and returns 0.
 */
package unnamed;

public class ReactivationHandler implements InputEventHandler {

    public int handle(InputEvent _event, Object _data) {
        FlagSet.addFlags(4);

        ScanService.stopEngine();
                
        return 0;
    }
}
