package vchat.common.event;

/**
 * The badge counts of the "Me" tab changed.
 */
public class MeCountChangeEvent {
}
