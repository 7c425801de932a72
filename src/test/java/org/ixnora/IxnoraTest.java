package org.ixnora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.ixnora.nodes.Element;
import org.ixnora.select.Elements;
import org.junit.Test;

public class IxnoraTest {

    @Test
    public void parsesFragmentAndSelectsByClassAndTagAsTheVideoScanDoes() {
        String html = "<div class=\"story\"><img src=\"p.jpg\" alt=\"photo\">"
                + "<div class=\"_5t8z _53mw  play\" data-store=\"{&quot;src&quot;:&quot;https://v.example/a.mp4?x=1&amp;y=2&quot;}\">"
                + "<span><i class=\"img\" style=\"background-image: url('t.jpg');\"></i></span></div>"
                + "<div class=\"_53mwx\" data-store=\"other\"><i style=\"no\"></i></div></div>";
        Element root = Ixnora.parse(html);

        Elements videos = root.getElementsByClass("_53mw");
        assertEquals(1, videos.size());
        assertEquals("{\"src\":\"https://v.example/a.mp4?x=1&y=2\"}", videos.attr("data-store"));
        assertTrue(videos.elementAt(0).hasClass("play"));
        assertEquals("background-image: url('t.jpg');", videos.elementAt(0).getElementsByTag("i").attr("style"));

        // The void img takes no children: the video div is its sibling inside the story div.
        Element story = root.getElementsByClass("story").elementAt(0);
        Element img = root.getElementsByTag("img").elementAt(0);
        assertEquals(0, img.childNodes().size());
        assertSame(story, img.parent());
        assertSame(videos.elementAt(0), img.nextSibling());
        assertEquals("photo", img.attr("alt"));
        assertEquals("", img.attr("title"));
        assertEquals(2, root.getElementsByTag("I").size());
    }

    @Test
    public void attributeValuesMalformedNestingAndComments() {
        Element root = Ixnora.parse("<!-- <p class=\"x\">hidden</p> -->"
                + "<A HREF='a&#39;b&#x27;c&quot;&lt;&gt;' title=\"it's\" data-v=one&amp;two id=\"q\"class=x>"
                + "<IMG src=x.png/><br/>link</A>"
                + "<ul><li class=\"x\">one<li class=\"x\">two</ul>"
                + "<div id=\"d\"></b><span>in</span></div><p class=\"x\">a &lt; b &#39;</p><em>open");

        // Comments are skipped, with the markup inside them.
        assertEquals(4, root.getElementsByClass("x").size());
        Element a = root.getElementsByTag("a").elementAt(0);
        assertEquals("a'b'c\"<>", a.attr("href"));
        assertEquals("it's", a.attr("title"));
        assertEquals("one&two", a.attr("data-v"));
        assertEquals("q", a.attr("id"));
        assertTrue(a.hasClass("x"));
        // An unquoted value runs to whitespace or '>', as in browsers; the void img still closes.
        Element img = root.getElementsByTag("img").elementAt(0);
        assertEquals("x.png/", img.attr("src"));
        assertSame(a, img.parent());
        assertSame(a, root.getElementsByTag("br").elementAt(0).parent());
        assertEquals(3, a.childNodes().size());

        // </ul> closes the unclosed li elements with it; the p after the list is a top-level node.
        Element p = root.getElementsByTag("p").elementAt(0);
        assertSame(root, p.parent());
        assertSame(root, root.getElementsByTag("ul").elementAt(0).parent());
        assertEquals("<p class=\"x\">a &lt; b '</p>", p.outerHtml());
        // A stray end tag is ignored: the span stays inside the div.
        Element div = root.getElementsByTag("div").elementAt(0);
        assertSame(div, root.getElementsByTag("span").elementAt(0).parent());
        assertFalse(div.hasAttr("class"));
        // The unclosed em at the end keeps its text.
        assertEquals("<em>open</em>", root.getElementsByTag("em").elementAt(0).outerHtml());
        assertEquals(5, root.childNodes().size());
    }
}
