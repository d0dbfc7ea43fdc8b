/*
 * Draws a light grey crosshair with a blue dot and two labels showing the dot's percentages.
 * setXYPercent turns signed percentages into pixel positions using the panel's current size,
 * stores them, and repaints. paintComponent then draws the dot from those stored pixel values.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

public class Stick extends JPanel{

    float pointX, pointXPercentage;
    float pointY, pointYPercentage;
    int preferredWidth, preferredHeigth;
    int diameter;
    int inset = 10;
    String xaxis, yaxis;

    /**
     * A value of -100 puts the dot at the left or bottom inset edge, 0 at the centre and 100 at
     * the right or top. With width 120 and inset 10, maxx is 100, so x=50 gives 50+25+10=85.
     */
    public void setXYPercent(float x, float y){
        pointXPercentage = x;
        pointYPercentage = y;
	// Screen y grows downward, so y is negated to make positive percentages move the dot up.
	y = -y;
	float maxx = getSize().width - 2*inset;
	float maxy = getSize().height - 2*inset;
	pointX = maxx/2 + maxx/2*x/100 + inset;
	pointY = maxy/2 + maxy/2*y/100 + inset;
	repaint();
    }

    public Stick(int width, int height, int diameter, String x, String y){
	super();
	preferredWidth = width;
	preferredHeigth = height;
	this.diameter = diameter;
	xaxis = x;
	yaxis = y;
    }

    public Dimension getPreferredSize(){
	return new Dimension(preferredWidth, preferredHeigth);
    }


    protected void paintComponent(Graphics g){
	super.paintComponent(g);
	int width = getSize().width;
	int heigth = getSize().height;
	int maxx = width/2;
	int maxy = heigth/2;
        g.setColor(Color.LIGHT_GRAY);
	g.drawLine(inset, maxy, width-inset, maxy);
	g.drawLine(maxx, inset, maxx, heigth-inset);
        g.setColor(Color.BLUE);
	// Half the diameter is subtracted so the oval is centred on the stored point rather than
	// anchored at its corner.
	g.fillOval(Math.round(pointX)-diameter/2, Math.round(pointY)-diameter/2, diameter, diameter);
	g.setFont(new Font("Tahoma", Font.BOLD, 12)); 
	g.setColor(Color.DARK_GRAY);
	g.drawString(String.format("%s=%3.1f%%", xaxis, pointXPercentage), width/2+10, 15);
	g.drawString(String.format("%s=%3.1f%%", yaxis, pointYPercentage),  10, heigth/2 - 10);
    }
}
