package app.chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One conversation screen. Write or the FIRE key opens inputBox, and Send or cancel on the box
 * returns here.
 */
class ChatScreen2 extends Canvas implements CommandListener {
  private ChatClient midlet;
  private Font font;
  private WrappedMessage transcript;

  private Command writeCommand = new Command("Write",Command.SCREEN,1);
  private Command sendCommand = new Command("Send",Command.OK,1);

  private TextBox inputBox;
  private ChatConnection session;

  private final static int WHITE = 0xffffff;


  ChatScreen2(ChatClient midlet,ChatConnection session)
  {
    this.midlet = midlet;
    this.session = session;
    addCommand(midlet.backCommand);
    addCommand(writeCommand);
    setCommandListener(this);

    font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    inputBox = new TextBox("","",200,TextField.ANY);
    inputBox.addCommand(sendCommand);
    inputBox.addCommand(midlet.cancelCommand);
    inputBox.setCommandListener(this);
  }

  Font getFont()
  {
    return font;
  }

  void setTranscript(WrappedMessage transcript)
  {
    this.transcript = transcript;
  }

  public void paint(Graphics g)
  {
    g.setColor(WHITE);
    g.fillRect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());

    // content from bottom skipping one line for pane
    g.setFont(font);
    int lineHeight = g.getFont().getHeight();
    // Passing lineHeight as the start keeps the top line free for the title bar, and the
    // transcript is bottom-aligned beneath it.
    transcript.drawLines(g,lineHeight,getHeight(),lineHeight);

    // This is drawn after the transcript, so the bar covers that top line whatever was drawn
    // there.
    g.setColor(0xd0d0ff);
    g.fillRect(0,0,getWidth(),lineHeight);
    g.setColor(0);
    g.drawString("chat with "+transcript.name,getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);
  }

  public void commandAction(Command c,Displayable s)
  {
    if (s == this) {
      if (c == writeCommand) {
        openInput();
      } else if (c == midlet.backCommand) {
        // Back only marks the session closed; this handler sets no other screen.
        session.setOpen(false);
      }
    }
    if (s == inputBox) {
      if (c == sendCommand) {
        String msg = inputBox.getString();
        // The text is added to the local transcript before it is sent, empty input included.
        transcript.addSelf(msg);
        midlet.sendPrivateMessage(transcript.name,msg);
        midlet.display.setCurrent(this);
      } else if (c == midlet.cancelCommand) {
        midlet.display.setCurrent(this);
      }
    }
  }


  public void keyPressed(int key)
  {
    int action = getGameAction(key);
    switch (action) {
    // Only FIRE reacts; every other key is ignored.
    case Canvas.FIRE:
      openInput();
    }
  }

  private void openInput()
  {
    inputBox.setTitle("to "+transcript.name);
    inputBox.setString("");
    midlet.display.setCurrent(inputBox);
  }

}
