package com.f1j.paint;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

import java.util.Hashtable;

/**
 * An image map recorded while a chart is drawn: the root is the map, each child an area of one
 * chart element, with its kind (the id), its outline, its title, value and link. Areas nest as
 * the elements do; the children are the items of this list.
 */
public class ImageMapArea extends ObjArray {
  /**
   * The kind of element; search matches on it together with the title.
   */
  private short id;
  private Object owner;
  private int index;
  private String title;
  private String valueText;
  private String url;
  private String name;
  private Region region;
  private Hashtable attributes;
  private ImageMapArea parent;
  /** The offset of the drawing in the image, kept by the root. */
  private int originX;
  private int originY;

  public ImageMapArea() {
  }

  /**
   * Only createCommand makes child areas, so every node but the root has a parent and sits in that
   * parent's list.
   */
  private ImageMapArea(short id, ImageMapArea parent) {
    this.id = id;
    this.parent = parent;
  }

  /** Adds an area of the given kind under this one and returns it. */
  public ImageMapArea createCommand(short id) {
    ImageMapArea area = new ImageMapArea(id, this);
    add(area);
    return area;
  }

  ImageMapArea getParent() {
    return parent;
  }

  /** The root records where the drawing of the given kind starts in the image. */
  public void addPoint(short id, int x, int y) {
    // Starting a new drawing drops every area recorded for the previous one before the new origin
    // is kept.
    clear();
    originX = x;
    originY = y;
  }

  public void setOwner(Object owner) {
    this.owner = owner;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setValueText(String value) {
    this.valueText = value;
  }

  /** The value of a data point's area, or null. */
  public String getValue() {
    return valueText;
  }

  public void setRegion(Region region) {
    // A copy is kept, so later changes to the caller's region do not move this area's outline.
    if (region == null) {
      this.region = null;
    } else {
      this.region = new Region();
      this.region.copyFrom(region);
    }
  }

  public void setBounds(Rect bounds) {
    setRegion(bounds == null ? null : bounds.toRegion());
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setDefaultUrl(String url) {
    this.url = url;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The first area of the given kind, searched depth first, whose title is the given name; a null
   * name takes the first of that kind.
   */
  public ImageMapArea findArea(short id, String name) throws F1Exception {
    ImageMapArea area = search(id, name);
    // A missing area is an error; findArea never returns null.
    if (area == null)
      throw new F1Exception((short) 2);
    return area;
  }

  private ImageMapArea search(short id, String name) {
    // Depth first: a child is tested before its own children, and they before the next sibling.
    for (int i = 0; i < count; i++) {
      ImageMapArea child = childAt(i);
      if (child.id == id && (name == null || name.equals(child.title)))
        return child;
      ImageMapArea found = child.search(id, name);
      if (found != null)
        return found;
    }
    return null;
  }

  /** The outline of an area, in the coordinates of the image. */
  public Region findRegion(short id, String name) throws F1Exception {
    ImageMapArea area = findArea(id, name);
    if (area.region == null)
      throw new F1Exception((short) 2);
    // The copy is translated, so the stored outline stays in drawing coordinates.
    Region result = new Region();
    result.copyFrom(area.region);
    ImageMapArea root = area;
    // Only the root holds the origin, so walk up to it.
    while (root.parent != null)
      root = root.parent;
    result.translate(root.originX, root.originY);
    return result;
  }

  public ImageMapArea childAt(int i) {
    // An index past the end gives null, not an exception.
    return (ImageMapArea) (i >= count ? null : items[i]);
  }

  public boolean hasChildren() {
    return count > 0;
  }

  /** The element name: the root is a map, every other node an area. */
  public String getTagName() {
    return parent == null ? "map" : "area";
  }

  /** Builds the attributes of the element from the recorded values. */
  public void prepare() {
    // A fresh table on each call, so attributes from an earlier call do not linger.
    attributes = new Hashtable();
    if (parent == null) {
      if (name != null)
        attributes.put("name", name);
      return;
    }
    ImageMapArea root = parent;
    while (root.parent != null)
      root = root.parent;
    // An area without an outline gets no shape or coords attribute.
    if (region != null && region.count > 0) {
      StringBuffer coords = new StringBuffer();
      for (int i = 0; i < region.count; i++) {
        if (i > 0)
          coords.append(',');
        // Pairs of x,y shifted by the root's origin: point (10,5) with origin (100,40) writes
        // "110,45".
        coords.append(region.xs[i] + root.originX).append(',').append(region.ys[i] + root.originY);
      }
      attributes.put("shape", "poly");
      attributes.put("coords", coords.toString());
    }
    // An area without its own link takes the root's url.
    String link = url != null ? url : root.url;
    if (link != null)
      attributes.put("href", link);
    if (title != null) {
      attributes.put("alt", title);
      attributes.put("title", title);
    }
  }

  public boolean hasAttributes() {
    return attributes != null && !attributes.isEmpty();
  }

  public Hashtable getAttributes() {
    return attributes;
  }
}
