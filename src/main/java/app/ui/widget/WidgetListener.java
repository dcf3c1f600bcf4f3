package app.ui.widget;

/**
 * Callback interface for panel events.
 */
public interface WidgetListener
{   
    /**
     * The panel that raised the event is passed in, so one listener can serve several panels.
     */
    void onShow(BasePanel panel);
    
    void onHide(BasePanel panel);
    
    void onSelect(BasePanel panel);
}
