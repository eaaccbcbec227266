/**
 * Base class of GameScreen. The canvas that runs the game sets itself here when GameMidlet
 * builds the two; GameScreen reads keys, colours, fonts and exit requests through it.
 */
abstract class GameBase
{
    /**
     * Null until a MainCanvas is constructed with this screen and assigns itself here.
     */
    MainCanvas canvas;
}
