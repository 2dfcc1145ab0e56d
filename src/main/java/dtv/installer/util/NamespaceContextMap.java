package dtv.installer.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Map based implementation of a namespace context.
 * 
 */
public class NamespaceContextMap implements NamespaceContext {

   private static final Logger LOG = Logger.getLogger(NamespaceContextMap.class.getName());

   private final Map<String, String> _prefixToNamespaceMap;
   /**
    * Reverse index: one URI can carry several prefixes, held in an unordered set.
    */
   private final Map<String, Set<String>> _namespaceToPrefixMap;

   /**
    * Create a new instance.
    */
   public NamespaceContextMap() {
      _prefixToNamespaceMap = new HashMap<>();
      _namespaceToPrefixMap = new HashMap<>();

      // The xml and xmlns prefixes are bound from the start, as the NamespaceContext contract
      // requires.
      addMapping("xml", XMLConstants.XML_NS_URI);
      addMapping("xmlns", XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
   }

   /**
    * Add a namespace and prefix mapping.
    * 
    * @param prefix - The prefix to be mapped.
    * @param namespaceURI - The namespace URI to be mapped.
    */
   public void addMapping(String prefix, String namespaceURI) {
      // Re-mapping a prefix replaces its URI here and takes the prefix out of its earlier URI's set.
      String oldURI = _prefixToNamespaceMap.put(prefix, namespaceURI);
      if (oldURI != null) {
         _namespaceToPrefixMap.get(oldURI).remove(prefix);
      }

      if (_namespaceToPrefixMap.get(namespaceURI) == null) {
         _namespaceToPrefixMap.put(namespaceURI, new HashSet<>());
      }
      _namespaceToPrefixMap.get(namespaceURI).add(prefix);
   }

   @Override
   public String getNamespaceURI(String prefix) {

      if (LOG.isLoggable(Level.FINE)) {
         if (_prefixToNamespaceMap.containsKey(prefix)) {
            LOG.fine("Mapping prefix " + prefix + "->" + _prefixToNamespaceMap.get(prefix));
         } else {
            LOG.fine("Unable to find mapping for prefix " + prefix);
         }
      }

      String namespaceURI = _prefixToNamespaceMap.get(prefix);
      // An unbound prefix yields the empty string, not null, as NamespaceContext expects.
      return (namespaceURI == null) ? XMLConstants.NULL_NS_URI : namespaceURI;
   }

   @Override
   public String getPrefix(String namespaceURI) {

      if (LOG.isLoggable(Level.FINE)) {
         if (_namespaceToPrefixMap.containsKey(namespaceURI)) {
            LOG.fine("Mapping uri " + namespaceURI + "->" + _namespaceToPrefixMap.get(namespaceURI));
         } else {
            LOG.fine("Unable to find mapping for the namespace " + namespaceURI);
         }
      }

      // When a URI has several prefixes, which one is returned depends on HashSet iteration order.
      // An unbound URI yields null, as NamespaceContext expects.
      Iterator<?> prefixes = getPrefixes(namespaceURI);
      return prefixes.hasNext() ? (String) prefixes.next() : null;
   }

   @SuppressWarnings("rawtypes")
   @Override
   public Iterator getPrefixes(String namespaceURI) {
      return _namespaceToPrefixMap.getOrDefault(namespaceURI, Collections.emptySet()).iterator();
   }
}
