/*
 * Turns an XML string into a tree of XmlNode objects using the platform XmlPullParser. parseXml
 * rejects null or blank input, and createParser encodes the string as UTF-8 and attaches it to a
 * new parser. The recursive parseChildren method then consumes pull events into a synthetic node
 * named "root". Each start tag becomes a child node with its attributes. The first non-blank
 * trimmed text inside an element becomes its text, and the matching end tag returns control to the
 * parent level. Child lookups scan the children by name in document order.
 */
package jp.co.welrirel.hms.smartlink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML形式の文字列のノード構造を解析するクラスです。
 */
public class XmlNodeParser {

	/** コンストラクタ。 */
	private XmlNodeParser() {
	}

	/** ノード構造。 */
	public static class XmlNode implements Iterable<XmlNode> {

		/** 子ノードの配列。 */
		private final ArrayList<XmlNode> children = new ArrayList<XmlNode>();

		/** 属性の連想配列。 */
		private final HashMap<String, String> attributes =
										  new HashMap<String, String>();

		/** ノード名。 */
		private final String name;

		/** 値。 */
		private String text;

		/** コンストラクタ。 */
		private XmlNode(String name) {
			this.name = name;
			children.clear();
			attributes.clear();
		}

		/** 子ノードの追加。 */
		private void addChild(XmlNode node) {
			children.add(node);
		}

		/** {@inheritDoc} */
		@Override
		public Iterator<XmlNode> iterator() {
			return children.iterator();
		}

		/** 子ノード数を取得する。 */
		public int getChildCount() {
			return children.size();
		}

		/** クリアします。 */
		public void clear() {

			// 子ノードのクリア。
			for (int i = 0, max = this.getChildCount(); i < max; ++i) {
				// Clears descendants first, then this node's attributes and children; name and
				// text are left unchanged.
				getChild(i).clear();
			}
			attributes.clear();
			children.clear();
		}

		/** 属性値を取得します。 */
		public String getAttribute(String key) {
			// Returns null both for a missing key and for a key stored with a null value.
			if (attributes.containsKey(key)) {
				return attributes.get(key);
			}
			return null;
		}

		/** 子ノードを名前で指定して取得します。 */
		public XmlNode getChildByName(String name) {
			return getChildByName(name, 0);
		}

		/** 子ノードを名前とインデックスを指定して取得します。 */
		public XmlNode getChildByName(String name, int start) {
			// Returns the first child named name at index start or later. For example, with
			// children [a, b, a], getChildByName("a", 1) returns the child at index 2.
			int index = indexOfChild(name, start);
			if (index < 0) {  // 見つからなかった。
				return null;
			}
			return getChild(index);
		}

		/** 子ノードをインデックスで指定して取得します。 */
		public XmlNode getChild(int index) {
			return children.get(index);
		}

		/** 指定した名前の子ノードのインデックスを取得します。 */
		public int indexOfChild(String name) {
			return indexOfChild(name, 0);
		}

		/** 指定した名前の指定したインデックス以降のインデックスを取得します。 */
		public int indexOfChild(String name, int start) {
			// Linear scan that returns -1 when nothing matches, including when start is at or past
			// the end.
			for (int i = start, max = children.size(); i < max; ++i) {
				if (getChild(i).getName().equals(name)) {
					return i;
				}
			}
			return -1;
		}

		/** ノード名を取得します。 */
		public String getName() {
			return name;
		}

		/** 属性値の登録。 */
		public void putAttribute(String attrName, String attrValue) {
			attributes.put(attrName, attrValue);
		}

		/** 値の設定。 */
		public void setText(String value) {
			this.text = value;
		}

		/** 値の取得。 */
		public String getText() {
			return this.text;
		}
	}

	/** 子のノードを探索する。 */
	private static void parseChildren(XmlPullParser xmlParser,
									  XmlNode currentNode)
								throws IOException, XmlPullParserException {
		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(XmlNodeParser.class,
							  "analyze start.  currentNode:" + currentNode);
		}

		// Starts from whatever event the parser is on. For the root call this is START_DOCUMENT,
		// which matches no branch, so the loop simply advances.
		int eventType = xmlParser.getEventType();
		while (true) {
			// 開始タグの場合、属性を取得して子ノードを解析。
			if (eventType == XmlPullParser.START_TAG) {

				// 子供のノードを作成。
				final XmlNode nowNode = new XmlNode(xmlParser.getName());
				// Attributes must be copied now, because after next() the parser is no longer on
				// this start tag.
				for (int i = 0, max = xmlParser.getAttributeCount(); i < max; i++) {
					nowNode.putAttribute(xmlParser.getAttributeName(i),
										 xmlParser.getAttributeValue(i));
				}
				// Steps inside the element so the recursive call sees its content. The recursion
				// returns on the matching END_TAG, and the next() at the bottom of this loop then
				// moves past that tag.
				xmlParser.next();

				// 子供ノードについて。
				parseChildren(xmlParser, nowNode);

				// 親ノードに子供を追加。
				currentNode.addChild(nowNode);

			} else if (eventType == XmlPullParser.TEXT) {	// テキストの場合。
				String trimedText = xmlParser.getText().trim();
				// Only the first non-blank text is kept. In "<a> x <b/> y </a>", node a gets text
				// "x" and " y " is ignored.
				if (currentNode.getText() == null
						&& trimedText.length() != 0) {
					currentNode.setText(xmlParser.getText().trim());
				}
			} else if (eventType == XmlPullParser.END_TAG) {	// 終了タグの場合。
				// This element is finished, so control returns to the parent level.
				break;
			} else if (eventType == XmlPullParser.END_DOCUMENT) {	// ドキュメント終了の場合。
				break;
			}
			eventType = xmlParser.next();	// 次のノード。
		}
	}

	/** 指定したXMLを解析して、ノード構造を作成します。 */
	public static XmlNode parseXml(final String xmlString)
								throws IOException, XmlPullParserException {

		if (DebugLog.traceEnabled) {
			DebugLog.logDebug(XmlNodeParser.class, "breakDown start.");
		}

		// Null or whitespace-only input returns null rather than throwing.
		if (xmlString == null || xmlString.trim().length() == 0) {
			if (DebugLog.infoEnabled) {
				DebugLog.logWarning(XmlNodeParser.class,
									"breakDown"
								  + "  xmlString is null or empty."
								  + "  xmlString:" + xmlString);
			}
			return null;
		}

		final XmlPullParser xmlParser = createParser(xmlString);
		// createParser returns null when the parser cannot be built or given its input.
		if (xmlParser == null) {
			if (DebugLog.infoEnabled) {
				DebugLog.logWarning(XmlNodeParser.class,
									"breakDown"
								  + "  parser is null.");
			}
			return null;
		}

		// ノード構造の作成。
		final XmlNode rootNode = new XmlNode("root");
		parseChildren(xmlParser, rootNode);
		return rootNode;
	}

	/** 引数のXML文字列のXmlPullParserを生成します。 */
	private static XmlPullParser createParser(final String xmlString) {

		try {
			final XmlPullParser xmlParser =
								 XmlPullParserFactory.newInstance()
													 .newPullParser();
			// The bytes are encoded as UTF-8 and the parser is told UTF-8, so the two agree.
			final byte[] bytes = xmlString.getBytes("UTF-8");
			final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			xmlParser.setInput(in, "UTF-8");

			return xmlParser;
		} catch (UnsupportedEncodingException e) {
			// 変換失敗
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			// 処理失敗
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions has been printed; parseXml turns this
		// null into a null result.
		return null;
	}
}
