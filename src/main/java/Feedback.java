/**
 * The sound of a menu confirm press.
 */
public final class Feedback
{
    public static void confirm()
    {
        // Slot 0 is the one loaded clip that nothing else plays.
        GameCanvas2.playSound(0);
    }
}
