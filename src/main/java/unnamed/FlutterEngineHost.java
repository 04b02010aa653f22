/*
 * The view that a key-event AppStartup serves; FlutterViewHost implements it.
 */
package unnamed;

public interface FlutterEngineHost {
}
