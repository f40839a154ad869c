window.registerExtension('zalrolinPortfolio/overview_groups', function (options) {
  var base = window.baseUrl || '';
  var pdf = base + '/api/zalrolin_overview/download_groups_pdf?type=';
  var active = true;
  var el = options.el;

  function get(path) {
    return fetch(base + path, { credentials: 'same-origin' })
      .then(function (r) { return r.ok ? r.json() : {}; })
      .catch(function () { return {}; });
  }

  function add(parent, tag, text) {
    var node = document.createElement(tag);
    if (text) node.textContent = text;
    parent.appendChild(node);
    return node;
  }

  function section(title, allText, empty, type, names) {
    add(el, 'h2', title);
    if (!names.length) {
      add(el, 'p', empty);
      return;
    }
    var list = add(el, 'ul');
    [''].concat(names).forEach(function (name) {
      var a = add(add(list, 'li'), 'a', name || allText);
      a.href = pdf + type + (name ? '&portfolio=' + encodeURIComponent(name) : '');
      a.target = '_blank';
      a.rel = 'noopener';
    });
  }

  el.style.padding = '20px';
  add(el, 'h1', 'Overview of project groups and tags (PDF)');
  var loading = add(el, 'p', 'Loading...');

  Promise.all([
    get('/api/settings/values?keys=zalrolinPortfolio.overview'),
    get('/api/project_tags/search?ps=100')
  ]).then(function (res) {
    if (!active) return;
    el.removeChild(loading);
    var setting = (res[0].settings || [])[0];
    var groups = ((setting && setting.fieldValues) || []).map(function (f) {
      return f['zalrolinPortfolio.name.overview'];
    }).filter(Boolean);
    section('Project groups', 'All groups side by side',
      'No project group is defined in the settings.', 'overview_groups', groups);
    section('Project tags', 'All tags side by side',
      'No project has a tag.', 'tags', res[1].tags || []);
  });

  return function () {
    active = false;
    el.innerHTML = '';
  };
});
