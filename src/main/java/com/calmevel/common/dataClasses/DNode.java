/*
 * Parses the node entries inside an index element into DNode objects on Issue.nodes. readNodes
 * walks parser events until the closing index tag and hands each node start tag to readNode.
 * readNode consumes events through the matching node end tag, so the outer loop resumes after that
 * node. The attributes id, sectionId and pageId come from the node tag; title, keywords and
 * business come from its child elements.
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class DNode
{
	public String id = "";
	public String sectionId = "";
	public String pageId = "";
	public String title = "";
	public String keywords = "";
	public String business = "";

	public static void readNodes( XmlPullParser parser, Issue issue )
	{
		// The list is replaced, not appended to. If an exception stops parsing, the nodes read up
		// to that point stay on the issue.
		issue.nodes = new ArrayList<DNode>();

		try
		{
			int eventType = parser.next();
			String name = "";

			while( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch( eventType )
				{
				case XmlPullParser.END_TAG:
					{
						name = parser.getName();
						if( name != null && name.equals( "index" ) )
							return;
					}
					break;

				case XmlPullParser.START_TAG:
					{
						if( parser.getName().equals( "node" ) )
						{
							DNode node = readNode( parser );
							if( node != null )
								issue.nodes.add( node );
						}
					}
					break;
				}

				eventType = parser.next();
			}
		}
		catch( Exception exc )
		{
			Log.d( "Lettura", "DNode:readNodes() exception: " + exc.getMessage() );
		}
	}

	private static DNode readNode( XmlPullParser parser )
	{
		DNode dNode = new DNode();
		String text = "";
		String name = "";
		// Attributes must be read now, while the parser is still on the node start tag; the next()
		// below moves past it.
		int count = parser.getAttributeCount();

		if( count > 0 )
		{
			for( int i = 0; i < count; i++ )
			{
				String attr = parser.getAttributeName( i );
				String value = parser.getAttributeValue( i );
				if( attr.equals( "id" ) )
					dNode.id = value;
				if( attr.equals( "sectionId" ) )
					dNode.sectionId = value;
				if( attr.equals( "pageId" ) )
					dNode.pageId = value;
			}
		}

		try
		{
			int eventType = parser.next();
			while( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch( eventType )
				{
				case XmlPullParser.END_TAG:
					{
						name = parser.getName();
						if( name != null && name.equals( "node" ) )
						{
							return dNode;
						}
					}
					break;

				case XmlPullParser.START_TAG:
					{
						name = parser.getName();
						// nextText() reads a child's text and leaves the parser on that child's
						// end tag, so the next() below skips it. A child that holds other elements
						// makes nextText() throw, and the whole node comes back null.
						text = parser.nextText();
						if( name.equals( "title" ) )
							dNode.title = text;
						if( name.equals( "keywords" ) )
							dNode.keywords = text;
						if( name.equals( "business" ) )
							dNode.business = text;
					}
					break;
				}

				eventType = parser.next();
			}

			// document ended before the node was closed
			return null;
		}
		catch( Exception exc )
		{
			Log.d( "Lettura", "DNode:readNode() exception: " + exc.getMessage() );
			dNode = null;
		}

		return dNode;
	}
}
