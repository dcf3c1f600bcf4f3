/*
 * MIDlet entry point that, on first start, loads global data from config record 1, builds the game
 * canvas and shows it; later starts only resume the canvas, and pauses hide it.
 */
package unnamed;

import app.ui.data.GameConfig;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private app.ui.GameCanvas gameView;
	private Display 	    display; 
	
	
	protected void startApp() {
		// gameView serves as the first-start flag, so global loading and canvas creation happen
		// once per MIDlet instance.
		if(gameView==null){
			display=Display.getDisplay(this);
			
			// Config 1 is handed to GameCanvas before close() runs.
			GameConfig.open("global000",1,null);
			GameCanvas.loadGlobal(GameConfig.getRecordStream(1));
			GameConfig.close();
			
			gameView=new app.ui.GameCanvas(this);
			
			gameView.setMidlet(this);
			showScreen((byte)-1);
		}else{
			gameView.showNotify();
		}

	}

	protected void pauseApp() {
		gameView.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		
	}
	
	//切换屏幕
	public final void showScreen(byte screen){
		gameView.setState(screen);
		if(display.getCurrent()!=gameView)
		display.setCurrent(gameView);
	}
	
	//退出游戏
	public final void exit(){
		try{
			destroyApp(false);
			notifyDestroyed();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

}
