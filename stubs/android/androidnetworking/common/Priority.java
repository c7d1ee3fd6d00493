// Stand-in for the Android networking library the app imports (package androidnetworking):
// the request priorities the app passes; not the real library.
package androidnetworking.common;

public enum Priority {
    HIGH,
    IMMEDIATE
}
