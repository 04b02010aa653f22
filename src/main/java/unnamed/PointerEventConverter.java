/*
 * Serializes one pointer of an Android MotionEvent into a fixed sequence of longs and doubles
 * appended to a ByteBuffer. mapPointerChange turns a masked action into the change codes that
 * writePointerData expects, and writePointerData maps coordinates through the given matrix and
 * fills the record. getListItemHeight supplies a scroll scale on older Android versions. A
 * button-less mouse down is remembered per device id, so that it and the later moves and ups of
 * that pointer are written as synthetic changes with offsets from the start point. With
 * trackEvents on, a copy of each event is kept in the shared PointerEventPool under a new id,
 * written as the record's first value.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class PointerEventConverter {
    public static final Matrix IDENTITY_MATRIX = new Matrix();
    /**
     * Keyed by the encoded device id; an entry lives from a button-less mouse down until an up or
     * cancel of that pointer.
     */
    public final HashMap<Integer, float[]> pointerStartPositions = new HashMap<>();
    public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;
    public final PointerEventPool eventPool;
    /**
     * Cached pixel height from the theme; 0 means not yet resolved.
     */
    public int listItemHeight;
    /**
     * When true, every written record gets a fresh id and its event copy is kept in the pool.
     */
    public final boolean trackEvents;

    public PointerEventConverter(io.flutter.embedding.engine.renderer.FlutterRenderer renderer, boolean trackEvents) {
        this.renderer = renderer;
        // One pool is shared by all converters
        if (PointerEventPool.instance == null) {
            PointerEventPool.instance = new PointerEventPool(10);
        }
        this.eventPool = PointerEventPool.instance;
        this.trackEvents = trackEvents;
    }

    /**
     * Down and pointer-down (0, 5) give 4, up and pointer-up (1, 6) give 6, and move (2) gives 5.
     * Hover-move and scroll (7, 8) give 3, cancel (3) gives 0, and anything else gives -1, which
     * writePointerData skips.
     */
    public static int mapPointerChange(int actionMasked) {
        if (actionMasked != 0) {
            if (actionMasked != 1) {
                if (actionMasked == 5) {
                    return 4;
                }
                if (actionMasked != 6) {
                    if (actionMasked == 2) {
                        return 5;
                    }
                    if (actionMasked != 7) {
                        if (actionMasked == 3) {
                            return 0;
                        }
                        if (actionMasked != 8) {
                            return -1;
                        }
                    }
                    return 3;
                }
            }
            return 6;
        }
        return 4;
    }

    public final void writePointerData(MotionEvent event, int pointerIndex, int pointerChange, int extraData, Matrix transformMatrix, ByteBuffer buffer, Context context) {
        // A -1 change writes nothing and leaves the buffer position untouched.
        if (pointerChange == -1) {
            return;
        }
        int pointerId = event.getPointerId(pointerIndex);
        int toolType = event.getToolType(pointerIndex);
        // The low three bits hold the tool type and the rest the pointer id; for example pointer 2
        // with tool type 3 gives (2 << 3) | 3 = 19.
        int deviceId = (pointerId << 3) | (toolType & 7);

        int pointerType;
        // Tool types finger, stylus, mouse and eraser (1 to 4) become pointer kinds 0, 2, 1 and 3;
        // any other tool, including unknown, becomes 5.
        toolType = event.getToolType(pointerIndex);
        if (toolType != 1) {
            if (toolType != 2) {
                if (toolType != 3) {
                    if (toolType != 4) {
                        pointerType = 5;
                    } else {
                        pointerType = 3;
                    }
                } else {
                    pointerType = 1;
                }
            } else {
                pointerType = 2;
            }
        } else {
            pointerType = 0;
        }

        float[] point = new float[] { event.getX(pointerIndex), event.getY(pointerIndex) };
        // Mapped in place, so point holds the transformed position used both in the record and as
        // any stored start.
        transformMatrix.mapPoints(point);

        long buttons = 0;
        // Buttons, and the start position of a button-less down from a mouse source
        if (pointerType == 1) {  // Mouse
            // A mouse keeps only the low five button bits; a stylus keeps four bits starting at
            // bit 4.
            buttons = event.getButtonState() & 31;
            // 8194 is InputDevice.SOURCE_MOUSE; the start is stored before the check below, so
            // this same down event is already written as synthetic change 7.
            if (buttons == 0 && event.getSource() == 8194 && pointerChange == 4) {
                pointerStartPositions.put(deviceId, point);
            }
        } else if (pointerType == 2) {  // Stylus
            buttons = event.getButtonState() >> 4 & 15;
        }

        // Pointers with a recorded start position report synthetic changes
        int syntheticChange = -1;
        boolean hasStartPosition = pointerStartPositions.containsKey(deviceId);
        // For a pointer with a stored start, down, move and up or cancel become 7, 8 and 9; any
        // other change, such as a hover move, is dropped before anything is written.
        if (hasStartPosition) {
            if (pointerChange == 4) {
                syntheticChange = 7;
            } else if (pointerChange == 5) {
                syntheticChange = 8;
            } else if (pointerChange == 6 || pointerChange == 0) {
                syntheticChange = 9;
            }
            if (syntheticChange == -1) {
                return;
            }
        }

        long eventId = 0;
        // Event tracking
        if (trackEvents) {
            // Ids come from the EventIdGenerator counter, so they stay unique across converters;
            // the copied event is stored under its id and the id is queued.
            eventId = EventIdGenerator.counter.incrementAndGet();
            MotionEvent trackedEvent = MotionEvent.obtain(event);
            eventPool.events.put(eventId, trackedEvent);
            eventPool.pendingIds.add(eventId);
        }

        // Scroll events carry signal kind 1
        int signalKind = (event.getActionMasked() == 8) ? 1 : 0;
        // Event time is in milliseconds; multiplying by 1000 gives microseconds, so 1500 ms
        // becomes 1500000.
        long timeMicros = event.getEventTime() * 1000L;

        buffer.putLong(eventId);
        buffer.putLong(timeMicros);
        // Synthetic records write pointer kind 4 in place of the real one.
        if (hasStartPosition) {
            buffer.putLong(syntheticChange);
            buffer.putLong(4L);
        } else {
            buffer.putLong(pointerChange);
            buffer.putLong(pointerType);
        }
        buffer.putLong(signalKind);
        buffer.putLong(deviceId);
        buffer.putLong(0L);
        // Synthetic records write the stored start as their position; the current point appears
        // later as an offset.
        if (hasStartPosition) {
            float[] start = pointerStartPositions.get(deviceId);
            buffer.putDouble(start[0]);
            buffer.putDouble(start[1]);
        } else {
            buffer.putDouble(point[0]);
            buffer.putDouble(point[1]);
        }
        buffer.putDouble(0.0);
        buffer.putDouble(0.0);
        buffer.putLong(buttons);
        buffer.putLong(0L);
        buffer.putLong(0L);
        buffer.putDouble(event.getPressure(pointerIndex));

        InputDevice.MotionRange pressureRange;
        double pressureMin;
        double pressureMax;
        // Motion range axis 2 is pressure; without a device or a range, the bounds default to 0
        // and 1.
        if (event.getDevice() != null && (pressureRange = event.getDevice().getMotionRange(2)) != null) {
            pressureMin = pressureRange.getMin();
            pressureMax = pressureRange.getMax();
        } else {
            pressureMin = 0.0;
            pressureMax = 1.0;
        }
        buffer.putDouble(pressureMin);
        buffer.putDouble(pressureMax);

        // Stylus extras
        if (pointerType == 2) {
            buffer.putDouble(event.getAxisValue(24, pointerIndex));
            buffer.putDouble(0.0);
        } else {
            buffer.putDouble(0.0);
            buffer.putDouble(0.0);
        }

        buffer.putDouble(event.getSize(pointerIndex));
        buffer.putDouble(event.getToolMajor(pointerIndex));
        buffer.putDouble(event.getToolMinor(pointerIndex));
        buffer.putDouble(0.0);
        buffer.putDouble(0.0);
        // Axis 8 is orientation.
        buffer.putDouble(event.getAxisValue(8, pointerIndex));
        if (pointerType == 2) {
            buffer.putDouble(event.getAxisValue(25, pointerIndex));
        } else {
            buffer.putDouble(0.0);
        }
        buffer.putLong(extraData);

        // Scroll deltas
        if (signalKind == 1) {
            double scaleX, scaleY;
            if (context == null) {
                scaleX = scaleY = 48.0;
            } else if (Build.VERSION.SDK_INT >= 26) {
                ViewConfiguration config = ViewConfiguration.get(context);
                scaleX = config.getScaledHorizontalScrollFactor();
                scaleY = config.getScaledVerticalScrollFactor();
            } else {
                scaleX = getListItemHeight(context);
                scaleY = getListItemHeight(context);
            }
            double dx = scaleX * -event.getAxisValue(10, pointerIndex);
            double dy = scaleY * -event.getAxisValue(9, pointerIndex);
            buffer.putDouble(dx);
            buffer.putDouble(dy);
        } else {
            buffer.putDouble(0.0);
            buffer.putDouble(0.0);
        }

        // Offset from the recorded start position
        if (hasStartPosition) {
            float[] start = pointerStartPositions.get(deviceId);
            buffer.putDouble(point[0] - start[0]);
            buffer.putDouble(point[1] - start[1]);
        } else {
            buffer.putDouble(0.0);
            buffer.putDouble(0.0);
        }
        buffer.putDouble(0.0);
        buffer.putDouble(0.0);
        buffer.putDouble(1.0);
        buffer.putDouble(0.0);
        buffer.putLong(0L);
        // The start entry is removed only after the record is complete, since the writes above
        // still read it.
        if (hasStartPosition && syntheticChange == 9) {
            pointerStartPositions.remove(Integer.valueOf(deviceId));
        }
    }

    public final int getListItemHeight(Context context) {
        // Resolved once and cached; if the theme lacks the attribute, 48 is returned and nothing
        // is cached, so the lookup runs again on the next call.
        if (this.listItemHeight == 0) {
            TypedValue value = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)) {
                return 48;
            }
            this.listItemHeight = (int) value.getDimension(context.getResources().getDisplayMetrics());
        }
        return this.listItemHeight;
    }
}
