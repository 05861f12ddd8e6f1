/**
 * The title menu's settings.
 */
public class Settings {
    /**
     * Selects IntroScreen's short menu layout: its items come from GameConstants.spriteRects row 3
     * on instead of row 1.
     */
    public boolean shortMenu;
}
