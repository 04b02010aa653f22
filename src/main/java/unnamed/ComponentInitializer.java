/*
 * A component that AppStartup creates at startup: dependencies lists the ComponentInitializer
 * classes to initialize first, create builds the component.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public interface ComponentInitializer {
    Object create(Context context);

    List dependencies();
}
