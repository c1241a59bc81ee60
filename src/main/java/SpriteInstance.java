/**
 * animIndex starts at -1.
 */
final class SpriteInstance
{
    int posX;
    int posY;
    SpriteAnimation sprite;
    int animIndex = -1;

    SpriteInstance()
    {
    }

    /**
     * Binds the given animation; posX and posY start at 0 until assigned.
     */
    SpriteInstance(SpriteAnimation sprite)
    {
        this.sprite = sprite;
    }
}
