package unnamed;

public class ScanHandler implements InputEventHandler {
    public int handle(InputEvent event, Object data) {
        if (event == null) return 0;

        switch (event.getY()) {
            case 12:
                // raw scan result
                CameraFrame buffer = (CameraFrame) event.getData();
                ScanService.getInstance().startDecode(buffer);
                return 0;
            case 14:
                // decoded barcode
                Object result = event.getData();

                if (result == null || !(result instanceof ResultEntry)) return 0;

                ResultEntry resultEntry = (ResultEntry) result;
                DataRecord res = resultEntry.result;

                String type = ScanService.symbologyCode(res.count);

                Dispatcher.dispatch(InputEvent.withXY(5, 20, AppConfig.getInstance().buildScanUrl(res.text, type, resultEntry.label)), null);
                return 0;
            default:
                return 0;
        }
    }
}
