// Stand-in for the host: a project, with its facets and elements, built in memory by code.
package com.change_vision.jude.api.inf.project;

import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IFacet;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.presentation.INodePresentation;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each element answers its getters from its properties: "getName" reads "name", "getID" reads
 * "id", "isURL" reads "isURL", and an array getter reads the list of its name. What is not set
 * reads as empty, false, 0 or null.
 */
public final class Project {
    private final String path;
    private final Map<String, IFacet> facets = new HashMap<>();
    private final List<Object> elements = new ArrayList<>();

    public Project(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public IFacet getFacet(String id) {
        return facets.get(id);
    }

    public <T> List<T> findElements(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object element : elements) {
            if (type.isInstance(element)) found.add(type.cast(element));
        }
        return found;
    }

    public IFacet addFacet(String id, String name, Object rootElement) {
        IFacet facet = add(null, null, IFacet.class, "name", name, "rootElement", rootElement);
        facets.put(id, facet);
        return facet;
    }

    /** Makes an element of the type, owned by owner and put in its list, with these name-value pairs. */
    public <T> T add(Object owner, String list, Class<T> type, Object... properties) {
        T element = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Element()));
        set(element, "id", "id" + elements.size());
        if (owner != null) {
            set(element, "owner", owner);
            append(owner, list, element);
        }
        for (int i = 0; i < properties.length; i += 2) set(element, (String) properties[i], properties[i + 1]);
        elements.add(element);
        return element;
    }

    public static void set(Object element, String property, Object value) {
        ((Element) Proxy.getInvocationHandler(element)).properties.put(property, value);
    }

    @SuppressWarnings("unchecked")
    public static void append(Object owner, String list, Object element) {
        Map<String, Object> properties = ((Element) Proxy.getInvocationHandler(owner)).properties;
        ((List<Object>) properties.computeIfAbsent(list, key -> new ArrayList<>())).add(element);
    }

    private static final class Element implements InvocationHandler {
        final Map<String, Object> properties = new HashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            switch (name) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return String.valueOf(properties.get("name"));
                case "getFullNamespace": return namespace((IElement) properties.get("owner"), (String) args[0]);
                case "exportImage": return exportImage((String) args[0], (String) args[1], (Double) args[2]);
                default:
            }
            String property = name.substring(3);
            String key = name.startsWith("is") ? name : property.equals(property.toUpperCase()) ? property.toLowerCase()
                : Character.toLowerCase(property.charAt(0)) + property.substring(1);
            Object value = properties.get(key);
            Class<?> type = method.getReturnType();
            if (type.isArray()) {
                List<?> list = value == null ? List.of() : (List<?>) value;
                return list.toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
            }
            if (value != null) return value;
            if (type == String.class) return "";
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }

        /** The names of the owners, outermost first, less the root that has no owner. */
        private static String namespace(IElement owner, String separator) {
            if (owner == null || owner.getOwner() == null) return "";
            String outer = namespace(owner.getOwner(), separator);
            String ownerName = ((INamedElement) owner).getName();
            return outer.isEmpty() ? ownerName : outer + separator + ownerName;
        }

        /** A plain SVG of the nodes, 10 px around their box, at dpi/72 px a unit. */
        private String exportImage(String folder, String format, double dpi) {
            List<INodePresentation> nodes = new ArrayList<>();
            for (Object node : (List<?>) properties.getOrDefault("presentations", List.of())) {
                if (node instanceof INodePresentation && ((INodePresentation) node).getLocation() != null) {
                    nodes.add((INodePresentation) node);
                }
            }
            double minX = nodes.stream().mapToDouble(n -> n.getLocation().getX()).min().orElse(0);
            double minY = nodes.stream().mapToDouble(n -> n.getLocation().getY()).min().orElse(0);
            double width = nodes.stream().mapToDouble(n -> n.getLocation().getX() + n.getWidth()).max().orElse(1) - minX + 20;
            double height = nodes.stream().mapToDouble(n -> n.getLocation().getY() + n.getHeight()).max().orElse(1) - minY + 20;
            StringBuilder svg = new StringBuilder(String.format(Locale.ROOT,
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%.2fpx\" height=\"%.2fpx\" viewBox=\"%.2f %.2f %.2f %.2f\">\n",
                width * dpi / 72, height * dpi / 72, minX - 10, minY - 10, width, height));
            for (INodePresentation node : nodes) {
                double x = node.getLocation().getX(), y = node.getLocation().getY();
                String label = node.getLabel().replace("&", "&amp;").replace("<", "&lt;");
                svg.append(String.format(Locale.ROOT,
                    "<rect x=\"%.2f\" y=\"%.2f\" width=\"%.2f\" height=\"%.2f\" fill=\"none\" stroke=\"black\"/>"
                        + "<text x=\"%.2f\" y=\"%.2f\" font-size=\"12\">%s</text>\n",
                    x, y, node.getWidth(), node.getHeight(), x + 4, y + 16, label));
            }
            // Whatever format is named, this stub writes SVG text and uses the format only as the
            // file's extension, so a "png" request gives a file ending in .png that holds SVG; the
            // host's diagrams, by contrast, are written as an image in the format that is named.
            String fileName = properties.get("id") + "." + format;
            try {
                Files.writeString(Paths.get(folder, fileName), svg.append("</svg>\n"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return fileName;
        }
    }
}
