/*
 * Represents one pie-chart sector. In mouldH a sector walks its parent's children in order and
 * collects consecutive LPSector siblings sharing a "name" into the LPPieChart held in
 * parentComponent_.pieChart_. When the name changes or the list ends, applyTextStyle builds that
 * chart's view, adds it to the parent, runs its layout passes, records it in VWIDGETARRAY and
 * clears pieChart_. Names of charts already in the parent stop the walk. Setting "percent" re-lays
 * out the chart found by owningChart.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;

import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;

public class LPSector extends Component 
{
	public int color;
	float sectorValue;
	float sweep;
	public int fontColor_;
	public float fontSize_ = 14;
	/**
	 * Static: the chart most recently started by any sector, used when the parent holds no chart
	 * containing the sector.
	 */
	private static LPPieChart lastPieChart;
	private Activity activity;
	
	/**
	 * The steps run in the order view creation, mouldW, adjustXY, mouldH; clearing pieChart_
	 * afterwards lets the next sector start a fresh chart.
	 */
	private void applyTextStyle() throws Exception
	{
		this.parentComponent_.pieChart_.initRealView(activity, null);
		this.parentComponent_.pieChart_.setTag("pie");
		this.parentComponent_.addView(this.parentComponent_.pieChart_);
		this.parentComponent_.pieChart_.mouldW();
		this.parentComponent_.pieChart_.adjustXY();
		this.parentComponent_.pieChart_.mouldH();
		VWIDGETARRAY.add(this.parentComponent_.pieChart_);
		this.parentComponent_.pieChart_ = null;
	}
	
	/**
	 * Looks for a chart among the parent's children whose sectorList_ contains this sector.
	 */
	private LPPieChart owningChart()
	{
		if(parentComponent_ != null)
		{
			for(int i = 0; i < parentComponent_.getChildCount(); i++)
			{
				Component childItem = parentComponent_.getChildAt(i);
				if(childItem instanceof LPPieChart
						&& ((LPPieChart)childItem).sectorList_.contains(this))
					return (LPPieChart)childItem;
			}
		}
		return lastPieChart;
	}

	public String getTag()
	{
		return "";
	}
	public void initRealView(Activity context, String text)
	{
		super.initRealView(context, text);
		this.activity = context;
	}

	public void mouldH() throws Exception
	{
		super.mouldH();

		if(parentComponent_ != null)
		{
			int last = parentComponent_.childrenList_.size();
			int count = parentComponent_.getChildCount();
			StringBuffer buffer = new StringBuffer();
			
			//collect the names of the pie charts already added to the parent
			for(int i = 0; i < count; i++)
			{
				Component childItem = parentComponent_.getChildAt(i);
				if(childItem instanceof LPPieChart == false) continue;
				String name = childItem.getPropertyByName("name");
				buffer.append(name + ",");
			}
			// The walk stops at the first child whose name occurs in the list of charts already
			// added.
			for(int i = 0; i< last; i++)
			{
				Component c = (Component)parentComponent_.childrenList_.get(i);
				String name = c.getPropertyByName("name");
				if(name != null && buffer.length() > 0) {
					if(buffer.indexOf(name) > -1) break;					
				}
				if(c instanceof LPSector)
				{
					if(parentComponent_.pieChart_ == null)
					{
						// A new chart takes the first sector's flags, attributes and CSS and the
						// same property_ map object, so it carries that sector's name.
						parentComponent_.pieChart_ = new LPPieChart();
						parentComponent_.pieChart_.isAfterBr_ = c.isAfterBr_;
						parentComponent_.pieChart_.attributes_ = c.attributes_;
						parentComponent_.pieChart_.property_ = c.property_;
						parentComponent_.pieChart_.setCssStyle(c.cssStyle());
						parentComponent_.pieChart_.sectorList_.add((LPSector)c);
						lastPieChart = parentComponent_.pieChart_;
					}
					else
					{
						String pieName = parentComponent_.pieChart_.
								getPropertyByName("name");
						if(pieName != null && name != null && 
								pieName.equals(name))
						{
							parentComponent_.pieChart_.sectorList_.
								add((LPSector)c);
						}
						else
						{
							// A sector with a different name finishes the current chart. That
							// sector is then visited again and starts the next chart.
							applyTextStyle();
							i--;
							continue;
						}
					}
				}
				// Flushes the pending chart after the final child, e.g. sectors A, A, B: A is
				// started and grown, B closes A and is revisited to start B, and B is built here.
				if(parentComponent_.pieChart_ != null && i == last - 1)
				{
					applyTextStyle();
				}
			}
		}
		if(cssStyle_ != null)
		{
			String size = cssStyle_.getProperty("font-size");
			if(size != null && !size.equals(""))
			{
				// The result of fixedPX must be an integer string, or parseInt throws out of
				// mouldH.
				fontSize_ = Utils.getFontSize(
						Integer.parseInt(fixedPX(size)));
			}
			fontColor_ = fgColor();
			color = bgColor();
		}

	}

	public void setPropertyByName(String key, String value)
	{
		// Changing "percent" re-lays out the chart that owns this sector.
		if(key != null && key.equals("percent")
				)
		{
			// The value is stored before re-layout so layoutSectors sees it;
			// super.setPropertyByName then stores it again. If no owning chart is found, the
			// exception is caught and printed.
			if(property_ == null) property_ = new HashMap<>();
			property_.put(key, value);
			try
			{
				LPPieChart chart = owningChart();
				((LPPieChart.MyLPPieChart)chart.realView_).layoutSectors();
				chart.invalidate();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		super.setPropertyByName(key, value);
	}
	
	public void setTag(String obj)
	{
	}
}
