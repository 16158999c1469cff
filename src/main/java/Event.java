/**
 * One entry of GameScreen's queue: 16 repaint, 32 update, 48 key press, 64 key release, 80 exit.
 */
final class Event
{
    /**
     * One of the five codes listed above.
     */
    int code;
    
    // the key code for key events
    Object data;
    
    Event( int code, Object data )
    {
        this.code = code;
        this.data = data;
    }
}
