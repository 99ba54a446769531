// Common superclass of the game's parts: Card, TextPack and GameScreen.
public class Element
{
}
