package unnamed;

public final class DeviceInfo {
    /**
     * Returns one constant license envelope: activated true, DataMatrix and QR decoding on, direct
     * decoding off. Nothing is filled in at runtime.
     */
    public static String getLicenseXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<envelope>" + "<license id=\"LICENSE_ID\">" + "<sdk_id>SDK_ID</sdk_id>" + "<user_id/>" + "<default_pk/>" + "<current_pk/>" +
                "<activated>true</activated>" +
                "<sb_indirect_regexp/>" +
                "<ext_indirect_regexp/>" +
                "<expirydate>" + "<year>3000</year>" + "<month>12</month>" + "<day>31</day>" + "</expirydate>" +
                "<allowedvalues/>" +
                "<decode_direct>false</decode_direct>" + "<decode_dm>true</decode_dm>" + "<decode_qr>true</decode_qr>" + "<local_direct_web>false</local_direct_web>" + "<sb_resolution_url>http://app.vendor.example/resolver/barcoderesolver" + "</sb_resolution_url>" +
                "<ext_resolution_url/>" +
                "</license>" + "<signature>SIGNATURE</signature>" + "</envelope>";
    }


    public static String getLicenseFileName() {
        return "lic.dat";
    }
}
