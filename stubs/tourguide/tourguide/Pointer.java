package tourguide.tourguide;

/**
 * Stand-in for the tour-guide library's pointer; the stand-in draws none.
 */
public class Pointer {
}
