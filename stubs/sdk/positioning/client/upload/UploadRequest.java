// Stand-in for the map SDK's positioning internals: request handed to the native upload facade. No native engine.
package sdk.positioning.client.upload;

public class UploadRequest {
}
