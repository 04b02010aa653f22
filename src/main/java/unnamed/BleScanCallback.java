/*
 * Turns each BLE scan result into a display name, address, RSSI and NUS flag, and posts them to
 * the owning BleController's handler. A scan failure clears the controller's scanning flag and
 * posts the error code the same way. A device counts as NUS when the UUID is in the parsed service
 * list or, failing that, anywhere in the raw advertisement bytes. The name comes from the first
 * non-blank local-name field in the raw bytes, then from the parsed record, then from the device,
 * then from a fallback label.
 */
package unnamed;

import kotlin.text.Charsets;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class BleScanCallback extends ScanCallback {
    public final BleController owner;

    public BleScanCallback(BleController bleController) {
        this.owner = bleController;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        BleController bleController = this.owner;
        // The flag is cleared on the callback thread before the failure is posted, so it is
        // already false when the posted runnable runs.
        bleController.scanning = false;
        bleController.handler.post(new ScanFailedRunnable(bleController, errorCode, 1));
    }

    @Override
    public final void onScanResult(int scanResType, ScanResult scanRes) {
        // Throws NullPointerException at once if scanRes is null.
        scanRes.getClass();
        BluetoothDevice device = scanRes.getDevice();
        // Results with no device or no address are dropped, and nothing is posted for them.
        if (device != null) {
            String address = device.getAddress();
            if (address != null) {
                int rssi = scanRes.getRssi();
                ScanRecord scanRec = scanRes.getScanRecord();
                // The raw bytes stay null when there is no scan record, and both the raw UUID
                // search and the name walk are then skipped.
                byte[] scanRecBytes = scanRec != null ? scanRec.getBytes() : null;
                boolean isNus = false;
                if (scanRec != null) {
                    List<ParcelUuid> serviceUuids = scanRec.getServiceUuids();
                    if (serviceUuids != null) {
                        if (!serviceUuids.isEmpty()) {
                            Iterator<ParcelUuid> it = serviceUuids.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                String uuidStr = it.next().getUuid().toString();
                                // The first matching UUID ends the loop, so the other listed
                                // services are not looked at.
                                if (uuidStr != null && uuidStr.equalsIgnoreCase("6e400001-b5a3-f393-e0a9-e50e24dcca9e")) {
                                    isNus = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Fall back to searching the raw advertisement for the 128-bit NUS UUID (little-endian)
                if (!isNus && scanRecBytes != null && scanRecBytes.length >= 18) {
                    byte[] nus = {-98, -54, -36, 36, 14, -27, -87, -32, -109, -13, -93, -75, 1, 0, 64, 110};
                    int nusLen = nus.length;
                    // This is the last start position where all 16 bytes still fit; a 31-byte
                    // record gives start positions 0 to 15.
                    int length = scanRecBytes.length - nusLen;
                    int pos = 0;
                    int matched = 0;
                    boolean found = false;
                    if (length >= 0) {
                        while (true) {
                            // A plain search extends the match at pos while the bytes agree, and
                            // on a mismatch retries at pos+1 with matched reset, stopping once pos
                            // reaches length. The index stays in bounds because pos is at most
                            // length and matched is below 16.
                            if (matched < nusLen && scanRecBytes[matched + pos] == nus[matched]) {
                                matched++;
                            } else if (matched == nusLen) {
                                found = true;
                                break;
                            } else if (pos == length) {
                                break;
                            } else {
                                pos++;
                                matched = 0;
                            }
                        }
                    }
                    isNus = found;
                }
                String name = null;
                // Walk the AD structures for a shortened (0x08) or complete (0x09) local name
                if (scanRecBytes != null) {
                    int offset = 0;
                    while (offset < scanRecBytes.length) {
                        // The mask gives 0 to 255 because Java bytes are signed, so a length byte
                        // 0xC8 reads as 200 rather than -56.
                        int fieldLength = scanRecBytes[offset] & 255;
                        // Each AD structure is a length byte followed by that many bytes (type
                        // plus data), so its last byte is at offset + fieldLength. A zero length,
                        // or a structure running past the end, stops the walk: in a 10-byte array,
                        // offset 6 with length 3 ends at 9 and is kept, while length 4 is
                        // rejected.
                        if (fieldLength == 0 || offset + fieldLength >= scanRecBytes.length) {
                            break;
                        }
                        int fieldType = scanRecBytes[offset + 1] & 255;
                        if (fieldType == 8 || fieldType == 9) {
                            // The data runs from just after the type byte to the end of the
                            // structure, exclusive; offset 0 with fieldLength 5 takes bytes 2 to
                            // 5.
                            int end = offset + 1 + fieldLength;
                            int start = offset + 2;
                            AndroidUtils.checkToIndex(end, scanRecBytes.length);
                            byte[] nameBytes = Arrays.copyOfRange(scanRecBytes, start, end);
                            String decoded = new String(nameBytes, Charsets.UTF_8);
                            // Trim whitespace and NUL characters from both ends
                            int begin = 0;
                            int lengthMinusOne = decoded.length() - 1;
                            boolean startFound = false;
                            while (begin <= lengthMinusOne) {
                                // Characters are checked from the front until a non-control one is
                                // found, then (startFound true) from the back. For example "  AB\0"
                                // ends with begin 2 and lengthMinusOne 3, which gives "AB".
                                char ch = decoded.charAt(!startFound ? begin : lengthMinusOne);
                                boolean isAsciiControlChar = ch <= ' ' || ch == 0;
                                if (!startFound) {
                                    if (isAsciiControlChar) {
                                        begin++;
                                    } else {
                                        startFound = true;
                                    }
                                } else if (!isAsciiControlChar) {
                                    break;
                                } else {
                                    lengthMinusOne--;
                                }
                            }
                            String trimmed = decoded.subSequence(begin, lengthMinusOne + 1).toString();
                            // An all-whitespace field trims to an empty string, so the walk goes
                            // on to the next structure.
                            if (trimmed.length() > 0) {
                                name = trimmed;
                                break;
                            }
                        }
                        offset += fieldLength + 1;
                    }
                }
                // If no name was found, the record's parsed device name is tried, then the
                // BluetoothDevice's own name.
                if (name == null) {
                    name = scanRec != null ? scanRec.getDeviceName() : null;
                    if (name == null) {
                        name = device.getName();
                    }
                }
                if (name == null || StringUtils.isBlank(name)) {
                    // A nameless device that advertised NUS still gets a recognisable label, and
                    // any other nameless device is labelled with its address.
                    if (isNus) {
                        name = "ST ECU FLASHER (NUS)";
                    } else {
                        name = "Unknown (" + address + ")";
                    }
                }
                BleController bleController = this.owner;
                // The result is handed to the controller's handler instead of being handled on the
                // scan callback thread.
                bleController.handler.post(new UsbStreamReader(bleController, name, address, rssi, isNus));
            }
        }
    }
}
