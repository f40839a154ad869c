window.registerExtension('zalrolinPortfolio/overview_all', function (options) {
  var frame = document.createElement('iframe');
  frame.src = (window.baseUrl || '') + '/api/zalrolin_overview/all_projects_report';
  frame.style.cssText = 'width:100%;height:85vh;min-height:600px;border:0';
  options.el.appendChild(frame);
  return function () {
    options.el.innerHTML = '';
  };
});
