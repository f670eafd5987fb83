/**
 * The level handed to the game screen when it is initialized.  The level's
 * contents are read from level.bin by the game screen itself.
 */

public class Level
{
}
