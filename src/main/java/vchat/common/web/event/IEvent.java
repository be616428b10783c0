package vchat.common.web.event;

/**
 * A native event triggered from a web page: onExecute gets the page url, execute runs the event
 * (handleEvent) with the page's parameters.
 */
public interface IEvent {
    void onExecute(String params);

    String handleEvent(String params);

    default void execute(String params) {
        handleEvent(params);
    }
}
