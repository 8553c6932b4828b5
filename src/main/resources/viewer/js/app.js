// Shows what data.js holds (ORIGINAL_ITEMS): the tree of models, a diagram's image with its anchors,
// and the selected model's details.
(function () {
    var data = ORIGINAL_ITEMS;
    var models = {};

    function index(list) {
        list.forEach(function (model) {
            if (!models[model.id]) models[model.id] = model;
            index(model.children || []);
        });
    }

    function element(tag, text, className) {
        var node = document.createElement(tag);
        if (text) node.textContent = text;
        if (className) node.className = className;
        return node;
    }

    // A link that selects the model of the id, or plain text where the export holds no such model.
    function modelLink(text, id) {
        if (!models[id]) return element("span", text);
        var link = element("a", text);
        link.href = "#";
        link.onclick = function () {
            select(models[id]);
            return false;
        };
        return link;
    }

    function tree(list) {
        var ul = element("ul");
        list.forEach(function (model) {
            var li = element("li");
            li.appendChild(modelLink(model.name, model.id)).className = "model " + model.type;
            if (model.children && model.children.length) li.appendChild(tree(model.children));
            ul.appendChild(li);
        });
        return ul;
    }

    // Each anchor is a box of 0..1 fractions of the image; full-page anchors lie under the others.
    function showDiagram(model) {
        var diagram = document.getElementById("diagram");
        diagram.innerHTML = "";
        var image = element("div", null, "image");
        var img = element("img");
        img.src = model.path;
        img.alt = model.name;
        image.appendChild(img);
        (model.anchors || []).slice().sort(function (a, b) {
            return (b.isFullPage ? 1 : 0) - (a.isFullPage ? 1 : 0);
        }).forEach(function (anchor) {
            var p = anchor.position;
            var area = modelLink("", anchor.id);
            area.className = anchor.isFullPage ? "anchor full-page" : "anchor";
            area.style.left = p[0] * 100 + "%";
            area.style.top = p[1] * 100 + "%";
            area.style.width = (p[2] - p[0]) * 100 + "%";
            area.style.height = (p[3] - p[1]) * 100 + "%";
            if (models[anchor.id]) area.title = models[anchor.id].name;
            image.appendChild(area);
        });
        diagram.appendChild(image);
    }

    function section(details, title, items, show) {
        if (!items || !items.length) return;
        details.appendChild(element("h3", title));
        var ul = element("ul", null, title.toLowerCase().replace(/ /g, "-"));
        items.forEach(function (item) {
            var li = element("li");
            show(item).forEach(function (part) {
                li.appendChild(typeof part === "string" ? document.createTextNode(part) : part);
            });
            ul.appendChild(li);
        });
        details.appendChild(ul);
    }

    function hyperlink(link) {
        var a;
        if (link.isModel) {
            a = modelLink(link.name, link.id);
        } else {
            a = element("a", link.name);
            a.href = link.path;
            a.target = "_blank";
        }
        return [a, link.isURL ? " (URL)" : link.isFile ? " (file)" : " (model)", link.comment ? " " + link.comment : ""];
    }

    function relation(p) {
        return [p.name + ": ", modelLink(p.target, p.targetId), " [" + p.multiplicity + "] " + p.navigability
            + (p.isComposite ? " composite" : "") + (p.isAggregate ? " aggregate" : "")
            + (p.associationName ? " (" + p.associationName + ")" : "")];
    }

    function select(model) {
        if (model.path) showDiagram(model);
        var details = document.getElementById("details");
        details.innerHTML = "";
        details.appendChild(element("h2", model.name));
        var table = element("table");
        [["Type", model.type], ["Namespace", model.namespace], ["Definition", model.definition]].forEach(function (row) {
            var tr = element("tr");
            tr.appendChild(element("th", row[0]));
            tr.appendChild(element("td", row[1]));
            table.appendChild(tr);
        });
        details.appendChild(table);
        section(details, "Hyperlinks", model.hyperlinks, hyperlink);
        section(details, "Operations", model.operations, function (o) {
            return [o.name + "(" + o.parameters.map(function (p) {
                return p.direction + " " + p.name + ": " + p.type;
            }).join(", ") + "): " + o.returnType];
        });
        section(details, "Values", model.values, function (v) {
            return [v.name + ": " + v.type];
        });
        section(details, "Constraint properties", model.constraintProperties, relation);
        section(details, "Constraint parameters", model.constraintParameters, relation);
    }

    index(data.models);
    document.title = data.projectName;
    document.getElementById("project-name").textContent = data.projectName;
    document.getElementById("about").textContent = data.dalvavoEdition + " " + data.dalvavoVersion
        + ", data " + data.dataVersion;
    document.getElementById("tree").appendChild(tree(data.models));
})();
