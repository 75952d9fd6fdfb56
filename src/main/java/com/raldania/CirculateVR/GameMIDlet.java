/*
 * Starts the game by making a GameCanvas the current display and running a background thread that
 * calls its step method over and over until running becomes false. The thread then ends the MIDlet
 * itself. Pausing stops the current sound and shows a menu. Destroying the MIDlet saves the canvas
 * state under "CirculateVR".
 */
package com.raldania.CirculateVR;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet implements Runnable
{

	private GameCanvas gameCanvas;
	public boolean running;
	private Thread gameThread;

	public GameMIDlet()
	{
		gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
		// The thread starts here in the constructor, so step can run before startApp is ever
		// called.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void startApp()
	{
		if (gameCanvas != null)
		{
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
		}
	}

	public void pauseApp()
	{
		if (gameCanvas != null)
		{
			// Play becomes the game menu on pause, and both pick the same menu form below.
			if (gameCanvas.gameState == GameCanvas.PLAY)
				gameCanvas.gameState = GameCanvas.GAME_MENU;
			// Only the sound held in currentSound is checked and stopped.
			if(gameCanvas.soundManager.isPlaying(gameCanvas.soundManager.currentSound))
                            gameCanvas.soundManager.stop(gameCanvas.soundManager.currentSound);
			gameCanvas.active = false;
			if (gameCanvas.gameState == GameCanvas.PLAY || gameCanvas.gameState == GameCanvas.GAME_MENU)
				gameCanvas.menu.show(0, 2, gameCanvas.texts[9]);
			else
			if (gameCanvas.menu != null)
			{
				gameCanvas.menu.show(1, 0, gameCanvas.texts[9]);
			}
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
		}
	}

	
	public void destroyApp(boolean unconditional)
	{
		try
		{
			// A failed save is only printed, and shutdown goes on.
			gameCanvas.save("CirculateVR");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void run()
	{
		running = true;
		while (running)
		{
			gameCanvas.step();
		}
		// notifyDestroyed does not call destroyApp, so ending this way skips the save done there.
		notifyDestroyed();
	}

}
