package vchat.common.web.route;

/**
 * Argument keys of a web delegate fragment (by name()).
 */
public enum RouteKeys {
    URL,
    DEFAULT_TITLE,
    USERAGENT,
    COOKIES
}
